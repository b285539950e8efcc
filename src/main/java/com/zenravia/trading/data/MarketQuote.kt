/*
 * Holds one market quote with its trading limits and builds it from JSON that may use camelCase or
 * snake_case keys.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class MarketQuote(
    val symbol: String,
    val name: String,
    val bid: Double,
    val ask: Double,
    val changePct: Double,
    val updatedAt: String,
    val category: String = "Other",
    val description: String = "",
    val digits: Int = 0,
    val tradeMode: Int = 0,
    val volumeMin: Double = 0.0,
    val volumeMax: Double = 0.0,
    val volumeStep: Double = 0.0,
) {
    companion object {
        /**
         * The camelCase key wins and the snake_case key is only the fallback, so {"change_pct":
         * 1.5} gives 1.5 and no key at all gives 0.0. Missing bid, ask or volume fields become NaN
         * from optDouble, not the 0.0 constructor defaults. A missing description falls back to
         * the name.
         */
        fun fromJson(json: JSONObject): MarketQuote =
            MarketQuote(
                symbol    = json.optString("symbol"),
                name      = json.optString("name"),
                bid       = json.optDouble("bid"),
                ask       = json.optDouble("ask"),
                changePct = json.optDouble("changePct", json.optDouble("change_pct", 0.0)),
                updatedAt = json.optString("updatedAt", json.optString("updated_at")),
                category  = json.optString("category", "Other"),
                description = json.optString("description", json.optString("name")),
                digits    = json.optInt("digits"),
                tradeMode = json.optInt("trade_mode"),
                volumeMin = json.optDouble("volume_min"),
                volumeMax = json.optDouble("volume_max"),
                volumeStep = json.optDouble("volume_step"),
            )
    }
}
