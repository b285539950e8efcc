/*
 * Fetches strategy templates from api, converting thrown errors into a failed Result.
 */
package com.zenravia.trading

import com.zenravia.trading.data.StrategyTemplate

suspend fun AppViewModel.strategyTemplatesResult(): Result<List<StrategyTemplate>> =
    runCatching { api.strategyTemplates() }
