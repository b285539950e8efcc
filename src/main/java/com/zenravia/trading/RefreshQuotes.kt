/*
 * Fetches the market watch quotes and returns any thrown error in the Result.
 */
package com.zenravia.trading

import com.zenravia.trading.data.MarketQuote

suspend fun AppViewModel.fetchQuotes(): Result<List<MarketQuote>> = runCatching {
    api.marketWatch()
}
