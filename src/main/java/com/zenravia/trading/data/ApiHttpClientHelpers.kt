/*
 * Helpers for server JSON: one maps an array's object entries, the other folds free-form
 * trade-mode text into WATCH, ON, OFF or a placeholder.
 */
package com.zenravia.trading.data

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal inline fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> = buildList {
    for (index in 0 until length()) {
        // Entries that are not objects are skipped.
        optJSONObject(index)?.let { add(transform(it)) }
    }
}

internal fun String.normalizedTradeMode(): String {
    val value = trim().uppercase(Locale.US)
    return when {
        // WATCH is tested first, so "WATCH OFF" stays WATCH.
        value.contains("WATCH") -> "WATCH"
        value in setOf("TRUE", "ENABLED", "ACTIVE", "START", "RUNNING") ||
            value.contains(" ON") ||
            value == "ON" -> "ON"

        value in setOf("FALSE", "DISABLED", "PAUSED", "STOP", "STOPPED") ||
            value.contains("OFF") ||
            value.contains("PAUSED") -> "OFF"

        value.isBlank() -> "---"
        else -> value
    }
}
