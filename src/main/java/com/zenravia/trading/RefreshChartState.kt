/*
 * Fetches the timeframe sync state from the API and returns any thrown error as a failed Result.
 */
package com.zenravia.trading

import com.zenravia.trading.data.TimeframeSyncState

suspend fun AppViewModel.fetchChartState(): Result<TimeframeSyncState> = runCatching {
    api.timeframeState()
}
