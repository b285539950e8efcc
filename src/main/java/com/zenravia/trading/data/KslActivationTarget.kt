/*
 * Holds the symbol, timeframe, account login and status that a script activation targets, read
 * from target_-prefixed keys except status. A null object yields empty strings and login 0.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class KslActivationTarget(
    val symbol: String = "",
    val timeframe: String = "",
    val accountLogin: Long = 0,
    val status: String = "",
) {
    companion object {
        fun fromJson(json: JSONObject?) = KslActivationTarget(
            symbol = json?.optString("target_symbol").orEmpty(),
            timeframe = json?.optString("target_timeframe").orEmpty(),
            accountLogin = json?.optLong("target_account_login") ?: 0L,
            status = json?.optString("status").orEmpty(),
        )
    }
}
