/*
 * Forwards each chart and trading call to the HTTP client and returns its result. For sync, the
 * defaults are 160 bars with the chart payload and no dataset fallback, and chart also defaults to
 * 160 bars.
 */
package com.zenravia.trading.data

class ChartApi(private val http: ApiHttpClient) {

    suspend fun tradingSync(
        limit: Int = 160,
        includeChartPayload: Boolean = true,
        includeDatasetFallback: Boolean = false,
    ): TradingSyncSnapshot = http.tradingSync(
        limit = limit,
        includeChartPayload = includeChartPayload,
        includeDatasetFallback = includeDatasetFallback,
    )

    /**
     * A null symbol is sent as an empty string, while side and chartRevision pass through
     * unchanged.
     */
    suspend fun submitManualTrade(
        side: String,
        symbol: String?,
        chartRevision: Long,
    ): MobileCommandReceipt = http.submitManualTrade(side, symbol.orEmpty(), chartRevision)

    /**
     * closePositions is forwarded as given, and a null symbol again becomes an empty string.
     */
    suspend fun cancelOrder(
        symbol: String?,
        closePositions: Boolean,
        chartRevision: Long,
    ): MobileCommandReceipt = http.cancelOrder(symbol.orEmpty(), closePositions, chartRevision)

    suspend fun selectMobileSymbol(symbol: String): MobileCommandReceipt = http.selectMobileSymbol(symbol)

    suspend fun selectMobileTimeframe(symbol: String, timeframe: String): MobileCommandReceipt =
        http.selectMobileTimeframe(symbol, timeframe)

    suspend fun timeframeState(): TimeframeSyncState = http.timeframeState()

    suspend fun chart(limit: Int = 160): ChartSnapshot = http.chart(limit)
}
