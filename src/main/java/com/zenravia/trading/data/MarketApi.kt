/*
 * Passes market watch, symbol selection and trading sync calls straight to ApiHttpClient, adding
 * only default arguments for the sync call.
 */
package com.zenravia.trading.data

class MarketApi(private val http: ApiHttpClient) {
    suspend fun marketWatch(): List<MarketQuote> = http.marketWatch()

    suspend fun selectMobileSymbol(symbol: String): MobileCommandReceipt =
        http.selectMobileSymbol(symbol)

    /**
     * By default the sync asks for 160 items with chart payload included and dataset fallback
     * excluded.
     */
    suspend fun tradingSync(limit: Int = 160, includeChartPayload: Boolean = true, includeDatasetFallback: Boolean = false): TradingSyncSnapshot =
        http.tradingSync(limit = limit, includeDatasetFallback = includeDatasetFallback, includeChartPayload = includeChartPayload)
}
