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
         * optDouble returns NaN for a missing or non-numeric value, so lot and price can be NaN
         * rather than 0.
         */
        fun fromJson(json: JSONObject) = Trade(
            id = json.optLong("id"),
            ticket = nullableLong(json, "ticket"),
            symbol = json.optString("symbol"),
            side = json.optString("side"),
            lot = json.optDouble("lot"),
            price = when {
                // has() only checks that the key exists, so an "entry" key with a non-numeric
                // value still wins and gives NaN.
                json.has("entry") -> json.optDouble("entry")
                json.has("entry_price") -> json.optDouble("entry_price")
                json.has("open_price") -> json.optDouble("open_price")
                else -> json.optDouble("price")
            },
            profit = nullableDouble(json, "profit") ?: nullableDouble(json, "pnl"),
            status = json.optString("status"),
            time = json.optString("time", json.optString("opened_at")),
            closedAt = nullableString(json, "closed_at") ?: nullableString(json, "close_time"),
            exitPrice = nullableDouble(json, "exit") ?: nullableDouble(json, "exit_price") ?: nullableDouble(json, "close_price"),
            pips = nullableDouble(json, "pips") ?: nullableDouble(json, "profit_pips") ?: nullableDouble(json, "pip_result"),
            closeReason = nullableString(json, "close_reason") ?: nullableString(json, "exit_reason") ?: nullableString(json, "result"),
            timeframe = nullableString(json, "timeframe") ?: nullableString(json, "tf"),
            currency = json.optString("currency", "USD").ifBlank { "USD" }
        )
    }
}
