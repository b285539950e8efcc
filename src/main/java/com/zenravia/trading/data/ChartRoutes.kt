/*
 * Builds relative trading API paths for timeframe, chart and ML dataset requests, inserting limit
 * unchecked.
 */
package com.zenravia.trading.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object ChartRoutes {
    const val TIMEFRAME = "api/trading/timeframe"
    const val TIMEFRAME_STATE = "api/trading/timeframe-state"
    fun chart(limit: Int): String = "api/trading/chart?limit=$limit"
    fun mlDataset(limit: Int): String =
        "api/trading/ml-dataset?limit=$limit"
    /**
     * Trims and UTF-8 URL-encodes both values and upper-cases the timeframe. For example, limit 50
     * with " eurusd " and "h1" ends in "&symbol=eurusd&timeframe=H1".
     */
    fun mlDataset(limit: Int, symbol: String, timeframe: String): String =
        "api/trading/ml-dataset?limit=$limit" +
            "&symbol=${URLEncoder.encode(symbol.trim(), StandardCharsets.UTF_8)}" +
            "&timeframe=${URLEncoder.encode(timeframe.trim().uppercase(Locale.US), StandardCharsets.UTF_8)}"
}
