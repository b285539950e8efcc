/*
 * Chart state for one symbol and timeframe (quotes, digits, candles); the defaults describe an
 * empty chart.
 */
package com.zenravia.trading.data

data class ChartSnapshot(
    val symbol: String = "---",
    val timeframe: String = "---",
    val bid: Double = 0.0,
    val ask: Double = 0.0,
    val digits: Int = 5,
    val updatedAt: String? = null,
    val bars: List<Candle> = emptyList()
)
