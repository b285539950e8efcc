/*
 * Describes one backend strategy template and builds it from JSON, reading the keys risk_level,
 * source_code and updated_at.
 */
package com.zenravia.trading.data

import org.json.JSONObject

/** Strategy template as returned by the backend. */
data class StrategyTemplate(
    val id: Long,
    val name: String,
    val description: String,
    val category: String,
    val timeframe: String,
    val riskLevel: String,
    val source: String = "",
    val updatedAt: String = "",
) {
    companion object {
        /**
         * Absent keys give 0 for id and empty strings elsewhere, so a template without source_code
         * has an empty source.
         */
        fun fromJson(json: JSONObject) = StrategyTemplate(
            id = json.optLong("id"),
            name = json.optString("name"),
            description = json.optString("description"),
            category = json.optString("category"),
            timeframe = json.optString("timeframe"),
            riskLevel = json.optString("risk_level"),
            source = json.optString("source_code"),
            updatedAt = json.optString("updated_at"),
        )
    }
}
