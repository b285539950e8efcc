package com.zenravia.trading.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiHttpClient(
    private val session: SessionCredentialStore,
    private val baseUrl: String,
    private val requestSlots: Semaphore
) {

    suspend fun history(limit: Int): List<Trade> = withContext(Dispatchers.Default) {
        val payload = request(HistoryRoutes.history(limit))
        // Items may sit at the top level or under "data".
        val items = payload.arrayCompat("items") ?: payload.objectCompat("data")?.arrayCompat("items") ?: JSONArray()
        items.mapObjects(Trade::historyItemMapper)
    }

    suspend fun chatMessages(limit: Int = 100): List<ChatMessage> = withContext(Dispatchers.Default) {
        ChatRoutes.messages(limit).let { path ->
            request(path).getJSONArray("items").mapObjects(ChatMessage::chatMessageMapper)
        }
    }

    suspend fun chat(): ChatSnapshot = withContext(Dispatchers.Default) {
        // Both requests must succeed. A failure in either aborts the whole snapshot.
        val messages = request(ChatRoutes.messages(100))
        val contacts = request("api/chat/contacts")
        val supportUser = messages.optJSONObject("support_user")
        val support = supportUser?.let {
            ChatContact(
                it.optInt("id"),
                it.optString("name", "Zenravia Support"),
                it.optString("role", "Admin"),
                true,
                "support",
                "support"
            )
        }
        val contactList = contacts.getJSONArray("items").mapObjects(ChatContact::chatContactMapper).toMutableList()
        // The support contact goes first unless the server already lists it.
        if (support != null && contactList.none { it.id == support.id }) contactList.add(0, support)
        ChatSnapshot(
            messages = messages.getJSONArray("items").mapObjects(ChatMessage::chatMessageMapper),
            contacts = contactList,
            supportUser = support,
            autoReplyEnabled = messages.booleanCompat("ai_auto_reply_enabled")
        )
    }

    suspend fun sendChat(message: String, recipientId: Int?, attachment: ChatUpload? = null) {
        if (attachment != null) {
            sendChatMultipart(message, recipientId, attachment)
            return
        }
        val body = JSONObject().put("message", message)
        // recipient_id is left out when null rather than sent as null.
        if (recipientId != null) {
            body.put("recipient_id", recipientId)
        }
        request("api/chat/messages", "POST", body)
    }

    suspend fun downloadChatAttachment(downloadUrl: String): ByteArray = withContext(Dispatchers.IO) {
        // The permit stays held through the full body read, so large downloads count against the
        // shared request limit.
        requestSlots.withPermit {
            val url = if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
                downloadUrl
            } else {
                // A relative path drops its leading slashes before joining, so "/files/a.png"
                // becomes baseUrl + "files/a.png".
                baseUrl + downloadUrl.trimStart('/')
            }
            val target = URL(url)
            // The session cookie goes only to an origin matching baseUrl in protocol, host and
            // port, and only there are returned cookies stored. A download from any other host
            // carries no session.
            val sendsSession = sameOrigin(target)
            val connection = target.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            connection.setRequestProperty("Accept", "image/*,application/octet-stream")
            connection.setRequestProperty("Connection", "keep-alive")
            connection.setRequestProperty("User-Agent", "Zenravia-Android/0.13.16")
            connection.setRequestProperty("X-Requested-With", "Zenravia-Android")
            val cookie = session.header()
            if (cookie != null && sendsSession) {
                connection.setRequestProperty("Cookie", cookie)
            }
            try {
                val status = connection.responseCode
                if (sendsSession) {
                    // Cookies are captured before the status check, so they are kept even when the
                    // response is an error.
                    session.capture(connection.headerFields["Set-Cookie"].orEmpty())
                }
                if (status !in 200..299) {
                    throw ApiException(status, "Unable to load chat image.")
                }
                connection.inputStream.use { stream -> stream.readBytes() }
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun sameOrigin(target: URL): Boolean {
        val base = URL(baseUrl)
        val basePort = if (base.port != -1) base.port else base.defaultPort
        val targetPort = if (target.port != -1) target.port else target.defaultPort
        return target.protocol.equals(base.protocol, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true) &&
            targetPort == basePort
    }

}
