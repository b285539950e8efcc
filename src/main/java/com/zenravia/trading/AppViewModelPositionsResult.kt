/*
 * Loads open positions from api; callers must check the Result for failure.
 */
package com.zenravia.trading

import com.zenravia.trading.data.Position

suspend fun AppViewModel.positionsResult(): Result<List<Position>> =
    runCatching { api.positions() }
