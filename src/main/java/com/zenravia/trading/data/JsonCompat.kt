/*
 * Tolerant readers for loosely typed JSON responses, where booleans may arrive as numbers or words
 * and nested objects or arrays may arrive as strings holding JSON. responseSucceeded and
 * responseMessage use these readers to look for an outcome and a message at the top level first,
 * then in a nested "data" object.
 */
package com.zenravia.trading.data

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.booleanCompat(
    key: String,
    defaultValue: Boolean = false,
): Boolean {
    if (!has(key) || isNull(key)) return defaultValue
    return when (val value = opt(key)) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> when (value.trim().lowercase()) {
            "true", "1", "yes", "y", "on", "success", "ok", "enabled", "active", "live" -> true
            "false", "0", "no", "n", "off", "failed", "error", "inactive", "disabled", "stale" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

fun JSONObject.objectCompat(key: String): JSONObject? =
    optJSONObject(key) ?: run {
        if (!has(key) || isNull(key)) return null
        // A value that is not already an object is accepted only as text wrapped in braces; a
        // parse failure gives null instead of throwing.
        val raw = opt(key)?.toString()?.trim().orEmpty()
        if (raw.startsWith("{") && raw.endsWith("}")) runCatching { JSONObject(raw) }.getOrNull() else null
    }

fun JSONObject.arrayCompat(key: String): JSONArray? =
    optJSONArray(key) ?: run {
        if (!has(key) || isNull(key)) return null
        val raw = opt(key)?.toString()?.trim().orEmpty()
        if (raw.startsWith("[") && raw.endsWith("]")) runCatching { JSONArray(raw) }.getOrNull() else null
    }

fun JSONObject.responseSucceeded(defaultValue: Boolean = true): Boolean {
    // An ok key wins over success, which wins over status; a present but null or unrecognised flag
    // returns defaultValue without looking at status.
    if (has("ok")) return booleanCompat("ok", defaultValue)
    if (has("success")) return booleanCompat("success", defaultValue)

    // Status is compared as lowercase text, so a numeric 200 becomes "200" and counts as success,
    // while 0 counts as failure.
    val statusText = opt("status")?.toString()?.trim()?.lowercase().orEmpty()
    if (statusText in setOf("ok", "success", "successful", "accepted", "queued", "saved", "200", "201", "202")) return true
    if (statusText in setOf("error", "failed", "failure", "rejected", "blocked", "denied", "0")) return false

    // Recursion into data happens only when it carries an outcome key, so an unrelated payload
    // object cannot override defaultValue.
    objectCompat("data")?.let { data ->
        if (data.has("ok") || data.has("success") || data.has("status")) return data.responseSucceeded(defaultValue)
    }
    return defaultValue
}

fun JSONObject.responseMessage(defaultValue: String): String {
    listOf("message", "error", "detail", "reason").forEach { key ->
        optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }?.let { return it }
    }
    // The nested search uses an empty default, so only a real message inside data replaces the
    // caller's default.
    objectCompat("data")?.let { data ->
        data.responseMessage("").takeIf { it.isNotBlank() }?.let { return it }
    }
    return defaultValue
}
