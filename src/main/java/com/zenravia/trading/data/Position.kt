/*
 * Holds one trade position parsed from a backend JSON object. The JSON keys are snake_case or
 * shortened and map onto these fields: sl, tp, magic_number, owned_by_zenravia, account_login.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class Position(
    val ticket: Long,
    val symbol: String,
    val side: String,
    val lot: Double,
    val entry: Double,
    val stopLoss: Double?,
    val takeProfit: Double?,
    val profit: Double?,
    val time: String,
    val magicNumber: Long = 0L,
    val comment: String = "",
    val ownedByZenravia: Boolean = false,
    val accountLogin: Long = 0L,
) {
    companion object {
        /**
         * Missing keys take org.json defaults: 0 for the long fields and "" for strings. lot and
         * entry read as NaN, not zero, when absent.
         */
        fun fromJson(json: JSONObject) = Position(
            ticket = json.optLong("ticket"),
            symbol = json.optString("symbol"),
            side = json.optString("side"),
            lot = json.optDouble("lot"),
            entry = json.optDouble("entry"),
            stopLoss = json.nullableDouble("sl"),
            takeProfit = json.nullableDouble("tp"),
            profit = json.nullableDouble("profit"),
            time = json.optString("time"),
            magicNumber = json.optLong("magic_number"),
            comment = json.optString("comment"),
            ownedByZenravia = json.booleanCompat("owned_by_zenravia", false),
            accountLogin = json.optLong("account_login"),
        )
    }
}
