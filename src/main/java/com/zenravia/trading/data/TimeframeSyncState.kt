/*
 * Parses a chart timeframe sync payload from JSON into a state that pairs the requested symbol and
 * timeframe with the ones the chart confirmed, along with status, origin, revision and error; each
 * field accepts several alternative key names.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class TimeframeSyncState(
    val requestedSymbol: String = "",
    val confirmedSymbol: String = "",
    val requested: String = "",
    val confirmed: String = "",
    val status: String = "waiting",
    val origin: String = "",
    val revision: Long = 0,
    val error: String = ""
) {
    companion object {
        /**
         * Each optString fallback applies only when the earlier key is absent, so an empty
         * requested_symbol still wins over command_symbol. A null json gives empty strings
         * everywhere, including status, instead of the "waiting" default.
         */
        fun fromJson(json: JSONObject?) = TimeframeSyncState(
            requestedSymbol = json?.let { it.optString("requested_symbol", it.optString("command_symbol", it.optString("symbol"))) }.orEmpty(),
            confirmedSymbol = json?.let { it.optString("confirmed_symbol", it.optString("chart_symbol", it.optString("symbol"))) }.orEmpty(),
            requested = json?.let { it.optString("requested_timeframe", it.optString("command_timeframe")) }.orEmpty(),
            confirmed = json?.let { it.optString("confirmed_timeframe", it.optString("chart_timeframe", it.optString("timeframe"))) }.orEmpty(),
            status = json?.optString("status", "waiting").orEmpty(),
            origin = json?.optString("origin").orEmpty(),
            // First positive revision among the known keys, in order of preference
            revision = json?.let {
                // Example: revision 0 and chart_state_revision 7 give 7; if every key is missing
                // or not positive, the result is 0.
                sequenceOf("revision", "chart_state_revision", "chart_revision", "timeframe_revision")
                    .map { key -> it.optLong(key, 0L) }
                    .firstOrNull { value -> value > 0L } ?: 0L
            } ?: 0L,
            error = json?.optString("error").orEmpty()
        )
    }
}
