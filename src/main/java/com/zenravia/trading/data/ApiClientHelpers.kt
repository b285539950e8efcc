/*
 * Holds two file-private helpers. mapObjects converts each object element of a JSONArray in order
 * and skips elements that are not objects. normalizedTradeMode trims and uppercases a mode string
 * in US locale and maps it through ordered branches; the first match wins, so any input containing
 * "WATCH" becomes "WATCH".
 */
package com.zenravia.trading.data

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    val items = mutableListOf<T>()
    for (index in 0 until length()) {
        optJSONObject(index)?.let { items += transform(it) }
    }
    return items
}

private fun String.normalizedTradeMode(): String {
    val raw = trim().uppercase(Locale.US)
    return when {
        raw.contains("WATCH") -> "WATCH"
        raw in setOf("TRUE", "ENABLED", "ACTIVE", "START", "RUNNING") ||
            raw.contains("") ||
            raw == "" -> ""
        raw in setOf("FALSE", "DISABLED", "PAUSED", "STOP", "STOPPED") ||
            raw.contains("OFF") ||
            raw.contains("PAUSED") -> "OFF"
        raw.isBlank() -> "---"
        else -> raw
    }
}
