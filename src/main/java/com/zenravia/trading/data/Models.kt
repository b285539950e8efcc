/*
 * Adds JSONObject readers that return null when a key is absent or explicitly JSON null, instead
 * of org.json defaults.
 */
package com.zenravia.trading.data

import org.json.JSONObject

// Blank values and the literal text "null" count as missing.
fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() && it != "null" } else null

/**
 * A present value that isn't numeric makes optDouble return NaN, which also maps to null.
 */
fun JSONObject.nullableDouble(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

/**
 * A present but non-numeric value gives 0 here, not null.
 */
fun JSONObject.nullableInt(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

fun JSONObject.nullableLong(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null
