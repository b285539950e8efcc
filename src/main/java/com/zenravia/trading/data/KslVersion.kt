/*
 * Turns a version record from JSON into a KslVersion, taking the timeframe from a nested JSON
 * string stored under kir_json.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class KslVersion(
    val id: Long,
    val status: String,
    val source: String,
    val createdAt: String,
    val activatedAt: String?,
    val timeframe: String,
) {
    companion object {
        fun fromJson(json: JSONObject): KslVersion {
            // A missing kir_json parses as "{}", which has no strategy, and a malformed one leaves
            // kir null, so both cases give a blank timeframe rather than throwing.
            val kir = runCatching { JSONObject(json.optString("kir_json", "{}")) }.getOrNull()
            return KslVersion(
                id = json.optLong("id"),
                status = json.optString("status"),
                source = json.optString("source"),
                createdAt = json.optString("created_at"),
                activatedAt = json.optString("activated_at").takeIf { it.isNotBlank() && it != "null" },
                timeframe = kir?.optJSONObject("strategy")?.optString("timeframe").orEmpty(),
            )
        }
    }
}
