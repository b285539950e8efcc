/*
 * Thin chat facade over ApiHttpClient: each suspend method passes its arguments unchanged to the
 * matching client call and returns that result, with no caching, retries or error handling of its
 * own.
 */
package com.zenravia.trading.data

import org.json.JSONException

class ChatApi(private val http: ApiHttpClient) {
    suspend fun chatMessages(limit: Int = 100): List<ChatMessage> =
        http.chatMessages(limit)

    suspend fun chat(): ChatSnapshot =
        http.chat()

    @Throws(JSONException::class)
    suspend fun sendChat(message: String, recipientId: Int?, attachment: ChatUpload? = null) {
        http.sendChat(message, recipientId, attachment)
    }

    suspend fun downloadChatAttachment(downloadUrl: String): ByteArray =
        http.downloadChatAttachment(downloadUrl)

    @Throws(JSONException::class)
    suspend fun deleteChat(messageId: Long) {
        http.deleteChat(messageId)
    }

    @Throws(JSONException::class)
    suspend fun requestChatContact(userId: Int) {
        http.requestChatContact(userId)
    }

    @Throws(JSONException::class)
    suspend fun acceptChatContact(requesterId: Int) {
        http.acceptChatContact(requesterId)
    }
}
