/*
 * Fetches the trade history list and returns errors in the Result instead of throwing them.
 */
package com.zenravia.trading

import com.zenravia.trading.data.Trade

suspend fun AppViewModel.fetchHistory(): Result<List<Trade>> = runCatching {
    api.history()
}
