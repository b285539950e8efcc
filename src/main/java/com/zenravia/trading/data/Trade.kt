/*
 * Builds a Trade from a JSON record whose field names vary. Each field accepts several alternative
 * keys. For price, the first key present decides the value. Optional fields fall back through
 * chains of nullable lookups.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class Trade(
    val id: Long,
    val ticket: Long?,
    val symbol: String,
    val side: String,
    val lot: Double,
    val price: Double,
    val profit: Double?,
    val status: String,
    val time: String,
    val closedAt: String?,
    val exitPrice: Double? = null,
    val pips: Double? = null,
    val closeReason: String? = null,
    val timeframe: String? = null,
    val currency: String = "USD"
) {
    companion object {
        /**
         * Required numbers use optLong/optDouble, so a missing id becomes 0 and a missing lot
         * becomes NaN rather than failing. Currency becomes USD when it is absent or blank.
         */
        fun fromJson(json: JSONObject) = Trade(
            id = json.optLong("id"),
            ticket = json.nullableLong("ticket"),
            symbol = json.optString("symbol"),
            side = json.optString("side"),
            lot = json.optDouble("lot"),
            price = when {
                // This checks that the key exists, not that it is valid. If entry is present but
                // not numeric, price becomes NaN and entry_price is never tried.
                json.has("entry") -> json.optDouble("entry")
                json.has("entry_price") -> json.optDouble("entry_price")
                json.has("open_price") -> json.optDouble("open_price")
                else -> json.optDouble("price")
            },
            profit = json.nullableDouble("profit") ?: json.nullableDouble("pnl"),
            status = json.optString("status"),
            time = json.optString("time", json.optString("opened_at")),
            closedAt = json.nullableString("closed_at") ?: json.nullableString("close_time"),
            exitPrice = json.nullableDouble("exit") ?: json.nullableDouble("exit_price") ?: json.nullableDouble("close_price"),
            pips = json.nullableDouble("pips") ?: json.nullableDouble("profit_pips") ?: json.nullableDouble("pip_result"),
            closeReason = json.nullableString("close_reason") ?: json.nullableString("exit_reason") ?: json.nullableString("result"),
            timeframe = json.nullableString("timeframe") ?: json.nullableString("tf"),
            currency = json.optString("currency", "USD").ifBlank { "USD" }
        )
    }
}
