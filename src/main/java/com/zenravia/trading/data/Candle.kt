/*
 * Parses one price bar from JSON. It returns null when the time is not positive or any of the four
 * prices is missing or non-finite, and it falls back to alternate keys for time and volume.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class Candle(
    val time: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val tickVolume: Long = 0,
    val spread: Int = 0,
) {
    companion object {
        fun fromJson(json: JSONObject): Candle? {
            // A number or numeric string is used as the time. A non-numeric string gives 0, which
            // rejects the bar. Only an absent or non-string, non-number value falls back to
            // timestamp.
            val rawTime = json.opt("time").let { value ->
                when (value) {
                    is Number -> value.toLong()
                    is String -> value.toLongOrNull() ?: 0L
                    else -> json.optLong("timestamp", 0L)
                }
            }
            val open = json.optDouble("open", Double.NaN)
            val high = json.optDouble("high", Double.NaN)
            val low = json.optDouble("low", Double.NaN)
            val close = json.optDouble("close", Double.NaN)
            if (rawTime <= 0 || !open.isFinite() || !high.isFinite() || !low.isFinite() || !close.isFinite()) return null
            return Candle(
                time = rawTime,
                open = open,
                high = high,
                low = low,
                close = close,
                tickVolume = json.optLong("tick_volume", json.optLong("volume", 0L)),
                spread = json.optInt("spread", 0),
            )
        }
    }
}
