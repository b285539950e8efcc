/*
 * Thin facade that forwards each home-screen request to ApiHttpClient unchanged, adding only
 * default arguments: 160 sync rows with chart payload and no dataset fallback, and 50 history
 * rows.
 */
package com.zenravia.trading.data

class HomeApi(private val http: ApiHttpClient) {
    suspend fun tradingSync(limit: Int = 160, includeChartPayload: Boolean = true, includeDatasetFallback: Boolean = false): TradingSyncSnapshot
        = http.tradingSync(limit = limit, includeChartPayload = includeChartPayload, includeDatasetFallback = includeDatasetFallback)

    suspend fun marketWatch(): List<MarketQuote> = http.marketWatch()

    suspend fun history(limit: Int = 50): List<Trade> = http.history(limit)

    suspend fun usdToPhpRate(): ExchangeRateSnapshot = http.usdToPhpRate()
}
