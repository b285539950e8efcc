/*
 * Models a chat contact parsed from JSON and derives whether the user may message them.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class ChatContact(
    val id: Int,
    val name: String,
    val role: String,
    val online: Boolean,
    val contactStatus: String,
    val direction: String,
    val canMessageFromApi: Boolean = false,
) {
    /**
     * True if the API grants messaging, the role is admin in any letter case, or the status is
     * exactly support or accepted; role Trader with status pending gives false unless can_message
     * is set.
     */
    val canMessage: Boolean
        get() = canMessageFromApi ||
            role.equals("admin", ignoreCase = true) ||
            contactStatus in listOf("support", "accepted")

    companion object {
        // Missing keys fall back to id 0, name and role Trader, and both statuses none.
        fun fromJson(json: JSONObject) = ChatContact(
            id = json.optInt("id"),
            name = json.optString("name", "Trader"),
            role = json.optString("role", "Trader"),
            online = json.booleanCompat("presence"),
            contactStatus = json.optString("contact_status", "none"),
            direction = json.optString("contact_direction", "none"),
            canMessageFromApi = json.booleanCompat("can_message"),
        )
    }
}
