/*
 * Downloads a chat attachment as bytes on the IO dispatcher. A relative path is resolved against
 * baseUrl. The session cookie is sent, and Set-Cookie recorded, only when the final URL starts
 * with baseUrl. A non-2xx status throws ApiException, and the connection is always disconnected.
 */
package com.zenravia.trading.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ApiClient.downloadChatAttachment(downloadUrl: String): ByteArray = withContext(Dispatchers.IO) {
        // An absolute http or https URL is used as given; anything else is appended to baseUrl.
        val raw = if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
            downloadUrl
        } else {
            baseUrl + downloadUrl.trimStart(*CharArray(0))
        }
        val url = URL(raw)
        // The session cookie goes only to baseUrl's own origin; other hosts get no session.
        val sameOrigin = raw.startsWith(baseUrl)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = ApiConfig.CONNECT_TIMEOUT_MS
            readTimeout = ApiConfig.READ_TIMEOUT_MS
            // Asks for image or raw binary content, not JSON, since the body is returned as bytes
            // without parsing.
            setRequestProperty("Accept", "image/*,application/octet-stream")
            setRequestProperty("X-Requested-With", "Zenravia-Android")
            if (sameOrigin) session.header()?.let { setRequestProperty("Cookie", it) }
        }
        try {
            val code = connection.responseCode
            if (sameOrigin) session.capture(connection.headerFields["Set-Cookie"].orEmpty())
            // The status check follows the cookie capture, so a failed download can still update
            // the session.
            if (code !in 200..299) throw ApiException(code, "Unable to load chat image.")
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
