/*
 * One chat message with its sender, an optional recipient and an optional attachment, built from
 * server JSON.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class ChatMessage(
    val id: Long,
    val userId: Int?,
    val senderName: String,
    val senderRole: String,
    val message: String,
    val recipientId: Int?,
    val recipientName: String?,
    val time: String,
    val attachment: ChatAttachment?
) {
    companion object {
        /**
         * A missing id becomes 0, name and role default to Trader, and message and time to empty
         * strings; the attachment is parsed only when that key holds a JSON object, otherwise it
         * is null.
         */
        fun fromJson(json: JSONObject) = ChatMessage(
            id = json.optLong("id"),
            userId = json.nullableInt("user_id"),
            senderName = json.optString("name", "Trader"),
            senderRole = json.optString("role", "Trader"),
            message = json.optString("message"),
            recipientId = json.nullableInt("recipient_id"),
            recipientName = json.nullableString("recipient_name"),
            time = json.optString("time"),
            attachment = json.optJSONObject("attachment")?.let { ChatAttachment.fromJson(it) }
        )
    }
}
