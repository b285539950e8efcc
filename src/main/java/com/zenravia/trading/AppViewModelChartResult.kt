/*
 * Fetches the chart snapshot from api; exceptions become a Result failure instead of propagating.
 */
package com.zenravia.trading

import com.zenravia.trading.data.ChartSnapshot

suspend fun AppViewModel.chartResult(): Result<ChartSnapshot> =
    runCatching { api.chart() }
