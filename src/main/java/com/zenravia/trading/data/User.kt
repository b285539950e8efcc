/*
 * Builds a User from a JSON object, reading account credentials from top-level keys first and then
 * from a nested account object. Role, plan tiers and API status fall back to fixed defaults when
 * absent.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val role: String,
    val planTier: String,
    val subscribedPlanTier: String,
    val apiKey: String,
    val apiStatus: String,
    val expiresAt: String?
) {
    companion object {
        fun fromJson(json: JSONObject): User {
            // Tries three key spellings in order and ends with an empty object, so the later
            // optString calls on mt5 return empty text instead of needing null checks.
            val mt5 = json.optJSONObject("mt5")
                ?: json.optJSONObject("trading_account")
                ?: json.optJSONObject("tradingAccount")
                ?: JSONObject()
            // First trimmed value that is non-empty, not "null" and not fully masked
            fun firstText(vararg values: String): String {
                for (value in values) {
                    val cleaned = value.trim()
                    if (cleaned.isEmpty() || cleaned == "null") continue
                    // A value made only of mask characters, such as "****" or "xxXX", is skipped
                    // and the next candidate is tried.
                    if (cleaned.any { it != '*' && it != '\u2022' && it != 'x' && it != 'X' }) return cleaned
                }
                // Reached when every candidate was blank, "null" or masked; apiStatus then turns
                // this into "active".
                return ""
            }
            // subscribedPlanTier falls back to plan_tier and then "BASIC", while expiresAt takes
            // the first non-null of its three sources.
            return User(
                id = json.optInt("id"),
                name = json.optString("name"),
                email = json.optString("email"),
                role = json.optString("role", "Trader"),
                planTier = json.optString("plan_tier", "BASIC"),
                subscribedPlanTier = json.optString("subscribed_plan_tier", json.optString("plan_tier", "BASIC")),
                apiKey = firstText(
                    json.optString("mt5_api_key"),
                    json.optString("mt5ApiKey"),
                    mt5.optString("mt5_api_key"),
                    mt5.optString("mt5ApiKey"),
                    mt5.optString("api_key"),
                    mt5.optString("apiKey")
                ),
                apiStatus = firstText(
                    json.optString("mt5_api_status"),
                    json.optString("mt5ApiStatus"),
                    mt5.optString("status")
                ).ifBlank { "active" },
                expiresAt = json.nullableString("mt5_api_expires_at")
                    ?: json.nullableString("mt5ApiExpiresAt")
                    ?: mt5.nullableString("expires_at")
            )
        }
    }
}
