/*
 * Models the MT5 bridge status and account figures, and builds them from a JSON object through the
 * companion factory. The constructor defaults describe a bridge that is still waiting and marked
 * stale. Money, margin and position counts are nullable and default to null. fromJson tries
 * several key spellings per field, and the staleness flag can come from three different keys or,
 * failing those, from the state text.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class Health(
    val state: String = "waiting",
    val note: String = "Waiting for MT5 bridge",
    val symbol: String = "",
    val timeframe: String = "",
    val uptime: String = "0.00",
    val risk: Int = 0,
    val latency: Int = 0,
    val balance: Double? = null,
    val equity: Double? = null,
    val freeMargin: Double? = null,
    val marginLevel: Double? = null,
    val openPositions: Int? = null,
    val updatedAt: String? = null,
    val stale: Boolean = true,
    val sourceMode: String = "waiting",
    val accountLogin: Long = 0,
    val accountServer: String = "",
    val accountCurrency: String = "",
) {
    /**
     * Nested optString calls form a chain: symbol reads chart_symbol, then chartSymbol, then
     * symbol, and each inner call is the outer call's fallback.
     */
    companion object {
        // Snake_case keys take precedence; camelCase keys are the fallback.
        fun fromJson(json: JSONObject): Health = Health(
            state = json.optString("state", json.optString("bridge_state", "waiting")),
            note = json.optString("note", json.optString("message", "Waiting for MT5 bridge")),
            symbol = json.optString("chart_symbol", json.optString("chartSymbol", json.optString("symbol"))),
            timeframe = json.optString("chart_timeframe", json.optString("chartTimeframe", json.optString("timeframe"))),
            uptime = json.optString("uptime", "0.00"),
            risk = json.optInt("risk"),
            latency = json.optInt("latency"),
            balance = json.nullableDouble("balance"),
            equity = json.nullableDouble("equity"),
            freeMargin = json.nullableDouble("free_margin") ?: json.nullableDouble("freeMargin"),
            marginLevel = json.nullableDouble("margin_level") ?: json.nullableDouble("marginLevel"),
            openPositions = json.nullableInt("open_positions") ?: json.nullableInt("openPositions"),
            updatedAt = json.nullableString("updated_at") ?: json.nullableString("updatedAt"),
            // Without an explicit flag, a "waiting" state counts as stale.
            stale = when {
                // The branches check is_stale, then stale, then live, so the first key present
                // decides and any later ones are ignored.
                json.has("is_stale") -> json.booleanCompat("is_stale", true)
                json.has("stale") -> json.booleanCompat("stale", true)
                // live is the inverse of stale, so live true gives stale false, and a false
                // fallback from booleanCompat becomes stale true.
                json.has("live") -> !json.booleanCompat("live", false)
                else -> json.optString("state", json.optString("bridge_state", "waiting")).equals("waiting", ignoreCase = true)
            },
            sourceMode = json.optString("source_mode", json.optString("sourceMode", "waiting")),
            accountLogin = json.optLong("account_login", json.optLong("accountLogin", 0)),
            accountServer = json.optString("account_server", json.optString("accountServer")),
            accountCurrency = json.optString("account_currency", json.optString("accountCurrency")),
        )
    }
}
