package com.zenravia.trading.data

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

class ApiHttpClient(private val appContext: Context, baseUrl: String) {
    private val baseUrl = baseUrl.normalizedBase()
    private val session = SessionCredentialStore(appContext, this.baseUrl)
    private val requestSlots = Semaphore(4)

    suspend fun deleteChat(messageId: Long) {
        request("api/chat/messages/delete", "POST", JSONObject().put("message_id", messageId))
    }

    suspend fun requestChatContact(userId: Int) {
        request("api/chat/contacts/request", "POST", JSONObject().put("user_id", userId))
    }

    suspend fun acceptChatContact(requesterId: Int) {
        request("api/chat/contacts/accept", "POST", JSONObject().put("requester_id", requesterId))
    }

    private suspend fun sendChatMultipart(message: String, recipientId: Int?, attachment: ChatUpload) = withContext(Dispatchers.IO) {
        requestSlots.withPermit {
            // A random boundary makes it unlikely that the image bytes or text fields contain the
            // delimiter.
            val boundary = "Zenravia-${UUID.randomUUID()}"
            val bytes = appContext.contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() } ?: throw ApiException(422, "Unable to open the selected image.")
            // The limit is 10,485,760 bytes, and it is checked only after the whole file has been
            // read into memory.
            if (bytes.size > 10 * 1024 * 1024) throw ApiException(422, "Image must be 10 MB or smaller.")
            // Quotes and line breaks would break the multipart header lines.
            fun safeHeader(value: String) = value.replace("\"", "").replace("\r", "").replace("\n", "")
            fun writeUtf8(out: OutputStream, value: String) { out.write(value.toByteArray(Charsets.UTF_8)) }
            fun field(out: OutputStream, name: String, value: String) {
                writeUtf8(out, "--$boundary\r\n")
                writeUtf8(out, "Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                writeUtf8(out, value)
                writeUtf8(out, "\r\n")
            }
            val body = ByteArrayOutputStream().use { out ->
                field(out, "message", message)
                recipientId?.let { field(out, "recipient_id", it.toString()) }
                writeUtf8(out, "--$boundary\r\n")
                writeUtf8(out, "Content-Disposition: form-data; name=\"attachment\"; filename=\"${safeHeader(attachment.name)}\"\r\n")
                writeUtf8(out, "Content-Type: ${safeHeader(attachment.mime)}\r\n\r\n")
                out.write(bytes)
                writeUtf8(out, "\r\n--$boundary--\r\n")
                out.toByteArray()
            }
            val connection = (URL("${baseUrl}api/chat/messages").openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 35_000
                connection.doOutput = true
                // Fixed-length mode requires the exact byte count, which is why the whole body is
                // built in memory before the connection opens.
                connection.setFixedLengthStreamingMode(body.size)
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                connection.setRequestProperty("Pragma", "no-cache")
                connection.setRequestProperty("Connection", "keep-alive")
                connection.setRequestProperty("User-Agent", "Zenravia-Android/0.13.16")
                connection.setRequestProperty("X-Requested-With", "Zenravia-Android")
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                session.header()?.let { connection.setRequestProperty("Cookie", it) }
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                // Cookies are stored before the status is checked, so a session update sent with
                // an error response is still kept.
                session.capture(connection.headerFields["Set-Cookie"] ?: emptyList())
                // On a non-2xx status the error stream may be null, in which case the text becomes
                // empty.
                val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                val payload = parseJsonResponse(status, responseText)
                // A 2xx status alone is not success; the JSON payload must also report success.
                if (status !in 200..299 || !responseSucceeded(payload, true)) throw ApiException(status, responseMessage(payload, "Image upload failed ($status)."))
            } finally { connection.disconnect() }
        }
    }

    private fun cacheBust(path: String): String {
        // For example, "feed?page=2" becomes "feed?page=2&_ts=<millis>", while "feed" becomes
        // "feed?_ts=<millis>".
        val separator = if ('?' in path) "&" else "?"
        return path + separator + "_ts=" + System.currentTimeMillis()
    }
}
