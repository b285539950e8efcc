/*
 * Describes a file attached to a chat message; fromJson reads it leniently, so missing keys become
 * empty strings or zero, and mime falls back to application/octet-stream.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class ChatAttachment(
    val name: String,
    val mime: String,
    val size: Long,
    val downloadUrl: String
) {
    companion object {
        fun fromJson(json: JSONObject) = ChatAttachment(
            name = json.optString("name"),
            mime = json.optString("mime", "application/octet-stream"),
            size = json.optLong("size"),
            downloadUrl = json.optString("download_url")
        )
    }
}
