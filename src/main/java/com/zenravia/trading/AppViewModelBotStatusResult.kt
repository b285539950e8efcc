/*
 * Fetches the bot status from api, returning any thrown exception as a failed Result.
 */
package com.zenravia.trading

import com.zenravia.trading.data.BotStatus

suspend fun AppViewModel.botStatusResult(): Result<BotStatus> =
    runCatching { api.botStatus() }
