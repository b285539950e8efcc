package com.zenravia.trading.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiHttpClient(context: Context) {
    private val session = SessionCredentialStore(context)
    private val baseUrl = ApiConfig.BASE_URL
    /**
     * GET cache: stable key to (time stored, raw response text), used for half a second.
     */
    private val recentGetResponses = ConcurrentHashMap<String, Pair<Long, String>>()
    private var cachedTradingSync: TradingSyncSnapshot? = null
    private var cachedTradingSyncAt = 0L

    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val normalizedMethod = method.trim().uppercase(Locale.US)
        // GET responses are keyed by the endpoint without the `_ts` cache-buster, so the same GET
        // repeated within half a second reuses the cached response.
        val getCacheKey = if (normalizedMethod == "GET") stableGetCacheKey(path) else null
        getCacheKey?.let { key ->
            recentGetResponses[key]?.let { (cachedAt, cachedText) ->
                if (System.currentTimeMillis() - cachedAt < 500L) {
                    // A fresh JSONObject is parsed on every hit, so callers never share or change
                    // the cached copy.
                    return JSONObject(cachedText)
                }
                recentGetResponses.remove(key)
            }
        }

        // Only GETs get a second attempt; a write is sent once so it is never repeated.
        val maxAttempts = if (normalizedMethod == "GET") 2 else 1
        var lastError: Throwable? = null
        for (attempt in 0 until maxAttempts) {
            val response = try {
                withContext(Dispatchers.IO) {
                    executeJsonRequest(path = path, method = normalizedMethod, body = body)
                }
            } catch (error: Throwable) {
                lastError = error
                if (shouldRetryGet(normalizedMethod, error) && attempt < maxAttempts - 1) {
                    // With two attempts there is a single 350 ms pause before the retry.
                    delay(350L * (attempt + 1))
                    continue
                }
                throw error
            }
            if (getCacheKey != null) {
                recentGetResponses[getCacheKey] = System.currentTimeMillis() to response.toString()
            } else {
                // Any non-GET clears every cached GET, so later reads never return data from
                // before the write.
                recentGetResponses.clear()
                if (path.trimStart('/').startsWith("api/trading/")) {
                    cachedTradingSync = null
                    cachedTradingSyncAt = 0L
                }
            }
            return response
        }
        // Fallback only; each loop pass otherwise returns or throws.
        throw lastError ?: ApiException(0, "Unable to reach the Zenravia server.")
    }

    private fun stableGetCacheKey(path: String): String {
        // Example: "api/x?_ts=123&a=1" becomes "api/x?&a=1", then "api/x?a=1"; "api/x?_ts=5"
        // becomes "api/x".
        val bustOnly = path.replace(Regex("([?&])_ts=\\d+"), "$1")
        return bustOnly.replace("?&", "?").trimEnd('?', '&')
    }

    private fun executeJsonRequest(path: String, method: String, body: JSONObject?): JSONObject {
        val cleanPath = path.trimStart('/')
        val url = URL(baseUrl + cleanPath)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 25_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("Connection", "keep-alive")
            setRequestProperty("User-Agent", "Zenravia-Android/0.13.16")
            setRequestProperty("X-Requested-With", "Zenravia-Android")
            session.header()?.let { setRequestProperty("Cookie", it) }
            // The API key goes only to trading endpoints, under both header names.
            if (cleanPath.startsWith("api/trading/")) {
                session.apiKey()?.let { key ->
                    setRequestProperty("X-API-Key", key)
                    setRequestProperty("X-MT5-API-Key", key)
                }
            }
        }
        return try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val status = connection.responseCode
            // Cookies are captured before the status is checked, so error responses update the
            // session too.
            session.capture(connection.headerFields["Set-Cookie"].orEmpty())
            val text = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing error stream reads as empty text.
            val rawText = text?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = parseJsonResponse(status, rawText)
            // A 2xx reply whose JSON reports failure still throws.
            if (status !in 200..299 || !json.responseSucceeded(true)) {
                throw ApiException(status, json.responseMessage("Server request failed ($status)."), json)
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    private fun shouldRetryGet(method: String, error: Throwable): Boolean {
        if (method != "GET") return false
        return when (error) {
            is ApiException -> error.statusCode in setOf(408, 425, 429, 500, 502, 503, 504)
            is IOException -> true
            else -> false
        }
    }

}
