/*
 * Builds a bot input setting from loosely shaped JSON by trying a primary key, then an alternate
 * key, then a default for each field, and formats the value with its unit.
 */
package com.zenravia.trading.data

import java.util.Locale
import org.json.JSONObject

data class BotInputSetting(
    val key: String,
    val label: String,
    val value: String,
    val unit: String = "",
    val group: String = "Strategy",
    val valueType: String = "text",
    val editable: Boolean = false,
    val locked: Boolean = true,
) {
    /**
     * Drops blank parts before joining, so value 0.5 with unit lots gives "0.5 lots", and an empty
     * unit gives just "0.5".
     */
    fun displayValue(): String = listOf(value, unit).filter { it.isNotBlank() }.joinToString(" ")

    companion object {
        fun fromJson(json: JSONObject): BotInputSetting {
            val explicitLocked = json.booleanCompat("locked", true)
            // With no editable key, editability is the inverse of locked. Only locked=false makes
            // it editable, and with neither key the setting stays locked and read-only.
            val editable = if (json.has("editable")) {
                json.booleanCompat("editable", false)
            } else {
                !explicitLocked
            }
            val key = json.optString("key", json.optString("id", "input")).trim().lowercase(Locale.US)
            // An explicit type or value_type wins. Otherwise the trimmed, lower-cased key picks
            // the type, so " LOTS " becomes decimal and any unlisted key becomes text.
            val valueType = json.optString(
                "type",
                json.optString(
                    "value_type",
                    when (key) {
                        "lots" -> "decimal"
                        "target", "return_lock", "daily_profit_target" -> "decimal"
                        "max_spread", "slippage" -> "integer"
                        "sure_profit", "return_lock_enabled" -> "boolean"
                        else -> "text"
                    },
                ),
            )
            return BotInputSetting(
                key = key,
                label = json.optString("label", json.optString("name", "Input")),
                // Blank values and JSON null fall back to a placeholder
                value = json.opt("value")?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: "---",
                unit = json.optString("unit", ""),
                group = json.optString("group", json.optString("strategy", "Strategy")),
                valueType = valueType,
                editable = editable,
                locked = if (json.has("locked")) explicitLocked else !editable,
            )
        }
    }
}
