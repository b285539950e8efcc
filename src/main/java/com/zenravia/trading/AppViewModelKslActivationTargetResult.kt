/*
 * Wraps the api lookup of the KSL activation target so failures return as Result.
 */
package com.zenravia.trading

import com.zenravia.trading.data.KslActivationTarget

suspend fun AppViewModel.kslActivationTargetResult(): Result<KslActivationTarget> =
    runCatching { api.kslActivationTarget() }
