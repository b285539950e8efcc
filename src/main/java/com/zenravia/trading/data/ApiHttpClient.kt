/*
 * Wraps the backend's JSON HTTP API for the app's auth, chat, KSL script, market and trading
 * screens. Most endpoint methods go through request, which serves a short-lived cached GET,
 * retries GETs on transient failures, holds one of the shared request slots and turns non-2xx or
 * unsuccessful replies into ApiException. Session cookies and the bound API key sit in
 * SessionCredentialStore, and binding a user, logging out or deleting the account resets every
 * runtime cache. The trading methods poll live-state, health, chart, dataset and audit endpoints
 * and compare each source with the bridge header identity (account, symbol, timeframe, EA version,
 * update time), so that only EA state from the current bridge is shown as verified. tradingSync
 * and botMonitorSnapshot each run under their own mutex and cache their result briefly, and any
 * successful write through request drops the cached GETs.
 */
package com.zenravia.trading.data

import android.content.Context
import com.zenravia.trading.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lenient Int read used to order dataset rows: numbers are truncated, numeric strings parsed, and
 * null or unparsable values give the fallback, so "42" gives 42 while "4.2" and "abc" give the
 * fallback.
 */
private fun intFrom(value: Any?, fallback: Int): Int = when (value) {
    null -> fallback
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: fallback
    else -> value.toString().toIntOrNull() ?: fallback
}

/**
 * Long counterpart of intFrom, used to read time_unix when picking the newest dataset row; for
 * example the string "17" gives 17 and a JSON null or missing value gives the fallback.
 */
private fun longFrom(value: Any?, fallback: Long): Long = when (value) {
    null -> fallback
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: fallback
    else -> value.toString().toLongOrNull() ?: fallback
}

/**
 * Keeps per-user caches, two mutexes and a semaphore in instance fields, so one instance is meant
 * to be shared by the screens that poll it; the plain cache fields are guarded only where
 * tradingSync and botMonitorSnapshot take their own mutex.
 */
class ApiHttpClient(
    context: Context
) {
    /**
     * User from the last successful login, registration check or me call; its plan tiers feed
     * apiType and accountMode in currentBotStatus, and it is set to null on logout, account
     * deletion or an unauthenticated me reply.
     */
    private var boundUser: User? = null
    /**
     * Last audit journal response and the time it was fetched; cachedAuditRoot stores and returns
     * copies, so a caller's edits never reach the cached object.
     */
    private var cachedAuditResponse: JSONObject? = null
    private var cachedAuditResponseAt: Long = 0L
    /**
     * Last bot monitor snapshot and its build time, read and written only inside botMonitorMutex.
     */
    private var cachedBotMonitor: BotMonitorSnapshot? = null
    private var cachedBotMonitorAt: Long = 0L
    /**
     * Last ML dataset response and its fetch time; it is only served again while
     * cachedDatasetIdentity still names the same symbol and timeframe.
     */
    private var cachedDatasetResponse: JSONObject? = null
    private var cachedDatasetResponseAt: Long = 0L
    /**
     * Last health response fetched for EA state when neither live-state nor its envelope carried
     * one, kept for ApiConfig.EXACT_BOT_SNAPSHOT_CACHE_MS.
     */
    private var cachedExactBotResponse: JSONObject? = null
    private var cachedExactBotResponseAt: Long = 0L
    /**
     * Last tradingSync result and its build time; request also zeroes these after any successful
     * write under api/trading/.
     */
    private var cachedTradingSync: TradingSyncSnapshot? = null
    private var cachedTradingSyncAt: Long = 0L
    /**
     * Time of the last positions fetch made by botMonitorSnapshot, which allows at most one such
     * fetch every 30 seconds.
     */
    private var lastBotPositionFetchAt: Long = 0L

    /**
     * The application context is kept rather than the one passed in; it is used for the content
     * resolver when uploading chat images.
     */
    private val appContext = context.applicationContext
    /**
     * Session store: every JSON call reads its cookie header, and every reply's Set-Cookie headers
     * are handed back to capture.
     */
    private val session = SessionCredentialStore(appContext)
    /**
     * Paths are appended here with their leading slashes trimmed, so the base URL must end with
     * "/" for the joined URL to be valid.
     */
    private val baseUrl = ApiConfig.baseUrl
    private val tradingSyncMutex = Mutex()
    private val botMonitorMutex = Mutex()
    /**
     * Caps concurrent HTTP connections; request, attachment downloads and multipart uploads each
     * hold one permit while their connection is open, and it is internal so other code in the
     * module can share the same limit.
     */
    internal val requestSlots = Semaphore(ApiConfig.MAX_CONCURRENT_REQUESTS)
    /**
     * Maps a GET cache key to its fetch time and response text; text rather than the JSONObject is
     * kept so every hit returns a fresh object the caller may change.
     */
    private val recentGetResponses = ConcurrentHashMap<String, Pair<Long, String>>()
    /**
     * "SYMBOL|TIMEFRAME" in upper case for the cached dataset response, or empty when nothing is
     * cached.
     */
    private var cachedDatasetIdentity = ""

    /**
     * Asks the server who owns the session. A reply without a true authenticated flag drops the
     * bound user and the stored API key and yields null; otherwise the user object is parsed and
     * bound, which also clears every cache. An authenticated reply with no user object yields null
     * and leaves the session untouched.
     */
    suspend fun me(): User? {
        val json = request("api/auth/me")
        if (!json.booleanCompat("authenticated")) {
            boundUser = null
            session.clearApiKey()
            return null
        }
        return json.optJSONObject("user")
            ?.let { User.fromJson(it) }
            ?.also { bindUserCredentials(it) }
    }

    /**
     * Posts the credentials; getJSONObject throws a JSONException when the reply lacks a user
     * object, so this method never returns without a bound user.
     */
    suspend fun login(email: String, password: String): User {
        val response = request(
            path = "api/auth/login",
            method = "POST",
            body = JSONObject().put("email", email).put("password", password)
        )
        val user = User.fromJson(response.getJSONObject("user"))
        bindUserCredentials(user)
        return user
    }

    /**
     * Starts registration: the password is sent both as password and as confirm, and the reply's
     * message is returned, or "OTP sent." when it has none; no user is bound until
     * verifyRegistration succeeds.
     */
    suspend fun register(name: String, email: String, password: String, plan: String = "BASIC"): String {
        val response = request(
            path = "api/auth/register",
            method = "POST",
            body = JSONObject()
                .put("name", name)
                .put("email", email)
                .put("password", password)
                .put("confirm", password)
                .put("plan_tier", plan)
        )
        return response.optString("message", "OTP sent.")
    }

    /**
     * Completes registration with the emailed code and binds the returned user exactly as login
     * does.
     */
    suspend fun verifyRegistration(email: String, otp: String): User {
        val response = request(
            path = "api/auth/register/verify-otp",
            method = "POST",
            body = JSONObject().put("email", email).put("otp", otp)
        )
        val user = User.fromJson(response.getJSONObject("user"))
        bindUserCredentials(user)
        return user
    }

    /**
     * Makes the user current, ties its API key to its id in the session store, then clears every
     * cache so no data fetched for a previous account is served to this one.
     */
    private fun bindUserCredentials(user: User) {
        boundUser = user
        session.bindApiKey(user.id, user.apiKey)
        clearRuntimeCaches()
    }

    /**
     * Resets every cache and its timestamp, including the positions fetch throttle, so the next
     * call of each kind goes to the server.
     */
    private fun clearRuntimeCaches() {
        recentGetResponses.clear()
        cachedTradingSync = null
        cachedTradingSyncAt = 0L
        cachedBotMonitor = null
        cachedBotMonitorAt = 0L
        lastBotPositionFetchAt = 0L
        cachedAuditResponse = null
        cachedAuditResponseAt = 0L
        cachedDatasetResponse = null
        cachedDatasetResponseAt = 0L
        cachedDatasetIdentity = ""
        cachedExactBotResponse = null
        cachedExactBotResponseAt = 0L
    }

    /**
     * Returns the reply's message, or an empty string when the server sends none.
     */
    suspend fun requestPasswordReset(email: String): String {
        return request("api/auth/password-reset/request", "POST", JSONObject().put("email", email)).optString("message")
    }

    /**
     * Sends the password twice, as password and confirm, together with the reset code; the
     * empty-string fallback for message matches requestPasswordReset.
     */
    suspend fun confirmPasswordReset(email: String, otp: String, password: String): String {
        return request(
            "api/auth/password-reset/confirm",
            "POST",
            JSONObject()
                .put("email", email)
                .put("otp", otp)
                .put("password", password)
                .put("confirm", password)
        ).optString("message")
    }

    /**
     * A failed or unreachable logout call is swallowed, so the local session and caches are always
     * cleared, even offline.
     */
    suspend fun logout() {
        runCatching { request("api/auth/logout", "POST", JSONObject()) }
        boundUser = null
        session.clear()
        clearRuntimeCaches()
    }

    /**
     * Unlike logout, a failing call throws before any local state is touched, so a rejected
     * deletion keeps the user signed in.
     */
    suspend fun deleteAccount(password: String): String {
        val response = request("api/auth/delete-account", "POST", JSONObject().put("password", password))
        boundUser = null
        session.clear()
        clearRuntimeCaches()
        return response.optString("message", "Account deleted.")
    }

    // Unwraps a bot status payload that may arrive HTML-escaped or wrapped in JSON string quotes.
    private fun decodeBotStatusObject(raw: Any?): JSONObject? {
        if (raw is JSONObject) return raw
        // &amp; is replaced last, so "&amp;quot;" becomes "&quot;" and is not turned into a quote.
        var current = raw?.toString()?.trim().orEmpty()
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("&amp;", "&")

        // Each of up to four passes either parses braced text as an object or strips one layer of
        // JSON string quoting; any other shape ends with null.
        repeat(4) {
            when {
                current.startsWith("{") && current.endsWith("}") ->
                    return runCatching { JSONObject(current) }.getOrNull()
                        ?: if (current.contains("\\\"")) {
                            runCatching {
                                JSONObject(current.replace("\\\"", "\"").replace("\\\\", "\\"))
                            }.getOrNull()
                        } else {
                            null
                        }

                // Putting the quoted text inside [ ] lets the JSON parser undo the quoting and
                // escapes; if that parse fails the text stays the same and the loop simply ends
                // after its four passes.
                current.startsWith("\"") && current.endsWith("\"") ->
                    current = runCatching { JSONArray("[$current]").optString(0) }
                        .getOrDefault(current)

                else -> return null
            }
        }
        return null
    }

    /**
     * Shared JSON call behind the endpoint methods: a fresh cached GET is served first; otherwise
     * the call runs on the IO dispatcher inside a request slot, GETs are retried on transient
     * errors, and caches are updated on success. Non-GET calls get one attempt, so this method
     * sends a write at most once.
     */
    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        // Method comparison below is done on the trimmed upper-case form, so "get" and " GET "
        // both count as GET.
        val normalizedMethod = method.trim().uppercase(Locale.US)
        // GET responses are keyed by the endpoint without the `_ts` cache-buster, so the same GET
        // repeated within half a second reuses the cached response.
        val getCacheKey = if (normalizedMethod == "GET") stableGetCacheKey(path) else null
        // A stale entry found here is removed before the network call, so the map does not keep
        // expired bodies.
        getCacheKey?.let { key ->
            recentGetResponses[key]?.let { (cachedAt, cachedText) ->
                if (System.currentTimeMillis() - cachedAt < ApiConfig.RECENT_GET_CACHE_MS) {
                    // A new JSONObject is parsed from the stored text on every hit, so callers
                    // never share one mutable object.
                    return JSONObject(cachedText)
                }
                recentGetResponses.remove(key)
            }
        }

        // Only GETs are retried; a failed POST is rethrown at once because repeating it could
        // repeat its effect on the server.
        val maxAttempts = if (normalizedMethod == "GET") ApiConfig.MAX_SAFE_GET_ATTEMPTS else 1
        var lastError: Throwable? = null
        for (attempt in 0 until maxAttempts) {
            val response = try {
                withContext(Dispatchers.IO) {
                    requestResult(path = path, normalizedMethod = normalizedMethod, body = body)
                }
            } catch (error: Throwable) {
                lastError = error
                // Backoff grows linearly with the attempt number: 350 ms after the first failure,
                // 700 ms after the second.
                if (shouldRetryGet(normalizedMethod, error) && attempt < maxAttempts - 1) {
                    delay(350L * (attempt + 1))
                    continue
                }
                // Non-retryable errors and the last attempt's error are rethrown unchanged,
                // keeping any ApiException status and payload.
                throw error
            }
            // Successful GETs store the body text with the current time under the key without the
            // _ts parameter.
            if (getCacheKey != null) {
                recentGetResponses[getCacheKey] = System.currentTimeMillis() to response.toString()
            } else {
                // A successful write may change what any GET returns, so every cached GET is
                // dropped; writes under api/trading/ also drop the trading sync snapshot so the
                // next tradingSync goes to the server.
                recentGetResponses.clear()
                if (path.trimStart('/').startsWith("api/trading/")) {
                    cachedTradingSync = null
                    cachedTradingSyncAt = 0L
                }
            }
            return response
        }
        // The loop always returns, continues or throws, so this is reached only when the attempt
        // count is below one.
        throw lastError ?: ApiException(0, "Unable to reach the Zenravia server.")
    }

    // Holds one of the client's request slots for the duration of the call.
    private suspend fun requestResult(
        path: String,
        normalizedMethod: String,
        body: JSONObject?
    ): JSONObject {
        // acquire suspends while every slot is taken; the finally block releases the permit even
        // when the call throws, so a failure cannot leak a slot.
        requestSlots.acquire()
        try {
            return executeJsonRequest(path, normalizedMethod, body)
        } finally {
            requestSlots.release()
        }
    }

    /**
     * Example: "api/x?_ts=123&limit=5" becomes "api/x?&limit=5" and then "api/x?limit=5";
     * "api/x?limit=5&_ts=9" becomes "api/x?limit=5&" and the trailing "&" is trimmed.
     */
    private fun stableGetCacheKey(path: String): String {
        val bustOnly = path.replace(Regex("([?&])_ts=\\d+"), "$1")
        return bustOnly.replace("?&", "?").trimEnd('?', '&')
    }

    /**
     * Blocking HTTP round trip, only called from request on the IO dispatcher. The headers switch
     * off HTTP caching, so freshness is decided only by the client's own GET cache.
     */
    private fun executeJsonRequest(path: String, method: String, body: JSONObject?): JSONObject {
        val cleanPath = path.trimStart('/')
        val url = URL(baseUrl + cleanPath)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = ApiConfig.CONNECT_TIMEOUT_MS
            readTimeout = ApiConfig.READ_TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("Connection", "keep-alive")
            setRequestProperty("User-Agent", "Zenravia-Android/${BuildConfig.VERSION_NAME}")
            setRequestProperty("X-Requested-With", "Zenravia-Android")
            session.header()?.let { setRequestProperty("Cookie", it) }
            // The API key goes only to trading paths and is sent under two header names; the key
            // is left out when the session holds none.
            if (cleanPath.startsWith("api/trading/")) {
                session.apiKey()?.let { key ->
                    setRequestProperty("X-API-Key", key)
                    setRequestProperty("X-MT5-API-Key", key)
                }
            }
        }
        return try {
            // The body is written as UTF-8 JSON; doOutput must be set before the output stream is
            // opened.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }
            // Reading responseCode sends the request; cookies are captured for every status, so a
            // session refreshed on an error reply is still kept.
            val status = connection.responseCode
            session.capture(connection.headerFields["Set-Cookie"].orEmpty())
            // errorStream can be null, which leaves empty text; parseJsonResponse then reports
            // success for 2xx and throws for other statuses.
            val text = if (status in 200..299) connection.inputStream else connection.errorStream
            val rawText = text?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = parseJsonResponse(status, rawText)
            // A 2xx reply still fails when its JSON reports failure; the parsed payload rides on
            // the exception so callers such as validateKsl can read diagnostics from it.
            if (status !in 200..299 || !json.responseSucceeded(true)) {
                throw ApiException(status, json.responseMessage("Server request failed ($status)."), json)
            }
            json
        } finally {
            // The connection is disconnected on every path, including parse failures and thrown
            // ApiExceptions.
            connection.disconnect()
        }
    }

    /**
     * Retries only GETs, on timeout, too-early, rate-limit and server or gateway statuses (408,
     * 425, 429, 500, 502, 503, 504) and on any IOException; statuses such as 401 or 404 fail at
     * once.
     */
    private fun shouldRetryGet(method: String, error: Throwable): Boolean {
        if (method != "GET") return false
        return when (error) {
            is ApiException -> error.statusCode in setOf(408, 425, 429, 500, 502, 503, 504)
            is IOException -> true
            else -> false
        }
    }

    // Strips NUL characters and a leading byte-order mark (plain or mis-decoded) before parsing.
    // Falls back to embedded JSON and then to plain-text status words.
    private fun parseJsonResponse(status: Int, rawText: String): JSONObject {
        // Text is cleaned before parsing, so a body with a leading byte-order mark or stray NULs
        // still parses as JSON.
        val text = rawText.replace("\u0000", "").removePrefix("\uFEFF").removePrefix("ï»¿").trim()
        // An empty 2xx body counts as {"ok":true}; an empty error body becomes an ApiException
        // carrying the status.
        if (text.isBlank()) {
            return if (status in 200..299) JSONObject().put("ok", true) else throw ApiException(status, "No response from the server.")
        }
        parseJsonValue(text)?.let { return it }
        extractEmbeddedJson(text)?.let { return it }
        // An HTML page is reported as a routing or session problem rather than treated as a
        // plain-text message.
        if (text.startsWith("<") || text.contains("<html", ignoreCase = true)) {
            throw ApiException(status, "The server returned a web page instead of JSON. Check the mobile API route and login session.")
        }
        // Status words match case-insensitively; any other plain text is a success message for 2xx
        // and the error message otherwise, cut to 500 characters in both cases.
        return when (text.lowercase()) {
            "accepted", "success", "queued", "ok", "true", "saved" -> JSONObject().put("ok", true).put("message", text)
            "failed", "failure", "error", "false" -> JSONObject().put("ok", false).put("message", text)
            else -> if (status in 200..299) JSONObject().put("ok", true).put("message", text.take(500)) else throw ApiException(status, text.take(500))
        }
    }

    // A top-level array is wrapped as {"ok": true, "items": [...]}.
    private fun parseJsonValue(text: String): JSONObject? {
        // An object is tried first, then an array; for example "[1,2]" gives
        // {"ok":true,"items":[1,2]}, and anything else gives null.
        runCatching { return JSONObject(text) }
        runCatching { return JSONObject().put("ok", true).put("items", JSONArray(text)) }
        return null
    }

    // Scans for the first balanced {...} or [...] block (ignoring brackets inside strings) that parses as JSON.
    private fun extractEmbeddedJson(text: String): JSONObject? {
        // Each "{" or "[" is tried as a start; only the opener's own kind is counted, and brackets
        // inside quoted strings, including escaped quotes, are ignored. For 'Result: {"a":"}"}
        // done' the brace inside the string is skipped and {"a":"}"} is returned.
        for (start in text.indices) {
            val opener = text[start]
            if (opener != '{' && opener != '[') continue
            val closer = if (opener == '{') '}' else ']'
            var depth = 0
            var inString = false
            var escaped = false
            for (index in start until text.length) {
                val ch = text[index]
                if (inString) {
                    when {
                        escaped -> escaped = false
                        ch == '\\' -> escaped = true
                        ch == '"' -> inString = false
                    }
                    continue
                }
                if (ch == '"') {
                    inString = true
                    continue
                }
                // Depth reaches zero at the matching closer, which ends the candidate; a stray
                // closer before any opener is impossible because the scan starts on the opener
                // itself.
                if (ch == opener) depth += 1
                if (ch == closer) depth -= 1
                if (depth == 0) {
                    val candidate = text.substring(start, index + 1)
                    // A candidate that fails to parse breaks only the inner loop, so the outer
                    // loop goes on to the next opener.
                    return parseJsonValue(candidate) ?: break
                }
            }
        }
        return null
    }

    /**
     * Newest audit journal row that fits the bridge identity, as built by parseAuditSnapshot; zero
     * and empty defaults mean a field was not present in the row.
     */
    internal data class AuditSnapshot(
        val accountLogin: Long = 0,
        val eaVersion: String = "",
        val symbol: String = "",
        val timeframe: String = "",
        val spreadPoints: Int = 0,
        val gate: String = "",
        val decision: String = "WAIT",
        val reason: String = "",
        val lastAction: String = "",
        val entry: Double = 0.0,
        val stopLoss: Double = 0.0,
        val takeProfit: Double = 0.0,
        val serverTime: String = "",
        val serverEpochSeconds: Long = 0
    )

    /**
     * Who produced a piece of bot state: account, symbol, timeframe, EA version and update time in
     * epoch seconds; zero or blank fields mean unknown and are skipped by
     * sameCurrentBridgeIdentity.
     */
    internal data class BotSourceIdentity(
        val accountLogin: Long = 0,
        val symbol: String = "",
        val timeframe: String = "",
        val eaVersion: String = "",
        val updatedAtEpochSeconds: Long = 0
    )

    /**
     * Parsing runs on the Default dispatcher while request itself switches to IO for the network
     * call.
     */
    suspend fun history(limit: Int): List<Trade> = withContext(Dispatchers.Default) {
        val payload = request(HistoryRoutes.history(limit))
        // Items may sit at the top level or under "data".
        val items = payload.arrayCompat("items") ?: payload.objectCompat("data")?.arrayCompat("items") ?: JSONArray()
        items.mapObjects(Trade.Companion::fromJson)
    }

    /**
     * The limit is clamped to 1..100 before the route is built, so 0 becomes 1 and 500 becomes
     * 100.
     */
    suspend fun chatMessages(limit: Int = 100): List<ChatMessage> = withContext(Dispatchers.IO) {
        val safeLimit = limit.coerceIn(1, 100)
        val root = request(ChatRoutes.messages(safeLimit))
        val items = root.arrayCompat("items") ?: root.objectCompat("data")?.arrayCompat("items") ?: JSONArray()
        items.mapObjects(ChatMessage.Companion::fromJson)
    }

    /**
     * Fetches messages and contacts one after the other; unlike chatMessages, a reply missing its
     * items array makes getJSONArray throw a JSONException.
     */
    suspend fun chat(): ChatSnapshot = withContext(Dispatchers.Default) {
        val messages = request(ChatRoutes.messages(100))
        val contacts = request("api/chat/contacts")
        val supportUser = messages.optJSONObject("support_user")
        // The support contact is built from the messages reply's support_user; its id defaults to
        // 0 when absent.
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
        val contactList = contacts.getJSONArray("items").mapObjects(ChatContact.Companion::fromJson).toMutableList()
        // The support contact goes first unless the server already lists it.
        if (support != null && contactList.none { it.id == support.id }) contactList.add(0, support)
        ChatSnapshot(
            messages = messages.getJSONArray("items").mapObjects(ChatMessage.Companion::fromJson),
            contacts = contactList,
            support = support,
            aiAutoReplyEnabled = messages.booleanCompat("ai_auto_reply_enabled")
        )
    }

    /**
     * Attachments go through the multipart upload and skip request; plain messages go through the
     * JSON call.
     */
    suspend fun sendChat(message: String, recipientId: Int?, attachment: ChatUpload? = null) {
        if (attachment != null) {
            sendChatMultipart(message, recipientId, attachment)
            return
        }
        val body = JSONObject().put("message", message)
        // recipient_id is only sent when a recipient is given.
        if (recipientId != null) {
            body.put("recipient_id", recipientId)
        }
        request("api/chat/messages", "POST", body)
    }

    /**
     * Relative URLs are resolved against baseUrl and absolute ones used as given. Session cookies
     * are sent and captured only when the target shares scheme, host and port with baseUrl, so
     * another host never receives or sets them. The download holds a request slot and has no retry
     * or cache.
     */
    suspend fun downloadChatAttachment(downloadUrl: String): ByteArray = withContext(Dispatchers.IO) {
        requestSlots.withPermit {
            val url = if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
                downloadUrl
            } else {
                baseUrl + downloadUrl.trimStart('/')
            }
            val target = URL(url)
            val sendsSession = sameOrigin(target)
            val connection = target.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = ApiConfig.CONNECT_TIMEOUT_MS
            connection.readTimeout = ApiConfig.READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "image/*,application/octet-stream")
            connection.setRequestProperty("Connection", "keep-alive")
            connection.setRequestProperty("User-Agent", "Zenravia-Android/${BuildConfig.VERSION_NAME}")
            connection.setRequestProperty("X-Requested-With", "Zenravia-Android")
            val cookie = session.header()
            if (cookie != null && sendsSession) {
                connection.setRequestProperty("Cookie", cookie)
            }
            try {
                val status = connection.responseCode
                if (sendsSession) {
                    session.capture(connection.headerFields["Set-Cookie"].orEmpty())
                }
                // Any non-2xx status becomes an ApiException with a fixed message; the error body
                // is not read.
                if (status !in 200..299) {
                    throw ApiException(status, "Unable to load chat image.")
                }
                // The whole attachment is read into memory.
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

    suspend fun deleteChat(messageId: Long) {
        request("api/chat/messages/delete", "POST", JSONObject().put("message_id", messageId))
    }

    suspend fun requestChatContact(userId: Int) {
        request("api/chat/contacts/request", "POST", JSONObject().put("user_id", userId))
    }

    suspend fun acceptChatContact(requesterId: Int) {
        request("api/chat/contacts/accept", "POST", JSONObject().put("requester_id", requesterId))
    }

    /**
     * Reads the whole attachment into memory, rejects more than 10 * 1024 * 1024 = 10,485,760
     * bytes, builds a multipart/form-data body around a random boundary and posts it with a fixed
     * length under a request slot. It bypasses request, so it is never retried, and it uses the
     * upload read timeout.
     */
    private suspend fun sendChatMultipart(message: String, recipientId: Int?, attachment: ChatUpload) = withContext(Dispatchers.IO) {
        requestSlots.withPermit {
            val boundary = "Zenravia-${UUID.randomUUID()}"
            // A null stream from the content resolver becomes a 422 ApiException; a failing read
            // propagates as thrown.
            val bytes = appContext.contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() } ?: throw ApiException(422, "Unable to open the selected image.")
            // The size is checked only after the file has been read in full.
            if (bytes.size > 10 * 1024 * 1024) throw ApiException(422, "Image must be 10 MB or smaller.")
            // Quotes and line breaks would break the multipart header lines.
            fun safeHeader(value: String) = value.replace("\"", "").replace("\r", "").replace("\n", "")
            fun writeUtf8(out: OutputStream, value: String) { out.write(value.toByteArray(Charsets.UTF_8)) }
            // Writes one text part: boundary line, disposition header, blank line, the value and a
            // closing CRLF.
            fun field(out: OutputStream, name: String, value: String) {
                writeUtf8(out, "--$boundary\r\n")
                writeUtf8(out, "Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                writeUtf8(out, value)
                writeUtf8(out, "\r\n")
            }
            // Part order: message, the optional recipient, the file part, then the closing
            // boundary ending in "--".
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
                connection.connectTimeout = ApiConfig.CONNECT_TIMEOUT_MS
                connection.readTimeout = ApiConfig.UPLOAD_READ_TIMEOUT_MS
                connection.doOutput = true
                // The body size is known in advance, so fixed-length streaming sends it without
                // chunked encoding.
                connection.setFixedLengthStreamingMode(body.size)
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                connection.setRequestProperty("Pragma", "no-cache")
                connection.setRequestProperty("Connection", "keep-alive")
                connection.setRequestProperty("User-Agent", "Zenravia-Android/${BuildConfig.VERSION_NAME}")
                connection.setRequestProperty("X-Requested-With", "Zenravia-Android")
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                session.header()?.let { connection.setRequestProperty("Cookie", it) }
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                session.capture(connection.headerFields["Set-Cookie"] ?: emptyList())
                // The reply is read with Kotlin's default UTF-8 reader and goes through the same
                // parsing and ok check as the JSON calls.
                val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                val payload = parseJsonResponse(status, responseText)
                if (status !in 200..299 || !payload.responseSucceeded(true)) throw ApiException(status, payload.responseMessage("Image upload failed ($status)."))
                // Like every other write, the upload drops the cached GETs, so the next read shows it.
                recentGetResponses.clear()
            } finally { connection.disconnect() }
        }
    }

    /**
     * Adds _ts=<millis> with "?" or "&" as needed, so "api/x" becomes "api/x?_ts=<millis>" and
     * "api/x?a=1" becomes "api/x?a=1&_ts=<millis>"; the GET cache key strips the parameter again,
     * so busted GETs still share the short cache.
     */
    private fun cacheBust(path: String): String {
        val separator = if ('?' in path) "&" else "?"
        return path + separator + "_ts=" + System.currentTimeMillis()
    }

    // KSL activation, validation, drafting, versioning and strategy template calls; turns their JSON
    // responses into models.
    suspend fun kslActivationTarget(): KslActivationTarget {
        // The cache-busted path makes every call a new URL for the server and any proxy in
        // between.
        val root = request(cacheBust("api/zenravia-script/current"))
        return KslActivationTarget.fromJson(root.optJSONObject("activation_state"))
    }

    /**
     * Any ApiException from the validate call becomes an invalid result instead of propagating;
     * other failures such as IOException still propagate.
     */
    suspend fun validateKsl(source: String): KslValidationResult {
        // Reads "diagnostics", falling back to "errors" when that array is absent.
        fun diagnostics(root: JSONObject?): List<KslDiagnostic> {
            val array = root?.optJSONArray("diagnostics")
                ?: root?.optJSONArray("errors")
                ?: JSONArray()
            // Entries that are not objects are skipped, and a reply with neither array yields no
            // diagnostics.
            return (0 until array.length())
                .mapNotNull { index -> array.optJSONObject(index)?.let(KslDiagnostic::fromJson) }
        }

        return try {
            val root = request("api/zenravia-script/validate", "POST", JSONObject().put("source", source))
            // Any successful reply counts as valid, even when it lists diagnostics;
            // formattedSource falls back to the submitted text.
            KslValidationResult(
                valid = true,
                formattedSource = root.optString("formattedSource", source),
                diagnostics = diagnostics(root),
            )
        } catch (error: ApiException) {
            KslValidationResult(
                valid = false,
                formattedSource = source,
                diagnostics = diagnostics(error.payload)
                    .ifEmpty {
                        listOf(
                            KslDiagnostic(
                                code = "KSL_VALIDATION_FAILED",
                                message = error.message,
                                line = 1,
                                column = 1,
                            ),
                        )
                    },
            )
        }
    }

    /**
     * getJSONObject throws when the reply lacks a version object, so a stored draft always comes
     * back as a KslVersion.
     */
    suspend fun saveKslDraft(source: String): KslVersion {
        val root = request("api/zenravia-script/draft", "POST", JSONObject().put("source", source))
        return KslVersion.fromJson(root.getJSONObject("version"))
    }

    /**
     * Same reply shape as saveKslDraft; the activated version is returned.
     */
    suspend fun activateKsl(versionId: Long): KslVersion {
        val root = request("api/zenravia-script/activate", "POST", JSONObject().put("version_id", versionId))
        return KslVersion.fromJson(root.getJSONObject("version"))
    }

    /**
     * Returns the server's message, or the fixed text when the reply has none.
     */
    suspend fun stopKsl(): String = request("api/zenravia-script/stop", "POST", JSONObject()).responseMessage("Active ZenraviaScript strategy stopped.")

    /**
     * A missing versions array yields an empty list, and entries that are not objects are skipped.
     */
    suspend fun kslVersions(): List<KslVersion> {
        val root = request(cacheBust("api/zenravia-script/versions"))
        val versions = root.optJSONArray("versions") ?: JSONArray()
        return (0 until versions.length()).mapNotNull { index ->
            versions.optJSONObject(index)?.let(KslVersion::fromJson)
        }
    }

    /**
     * Same lenient reading as kslVersions: a missing items array or non-object entries give fewer
     * templates rather than an error.
     */
    suspend fun strategyTemplates(): List<StrategyTemplate> {
        val root = request(cacheBust("api/strategy-templates"))
        val items = root.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            items.optJSONObject(index)?.let(StrategyTemplate::fromJson)
        }
    }

    /**
     * Unlike the list call, a reply missing its template object throws.
     */
    suspend fun strategyTemplate(id: Long): StrategyTemplate = StrategyTemplate.fromJson(
        request(cacheBust(TemplateRoutes.item(id))).getJSONObject("template"),
    )

    /**
     * Validates and sends one command to the EA bridge. The symbol is trimmed and must be 1 to 32
     * characters, and the timeframe is only checked for SELECT_TIMEFRAME; require throws
     * IllegalArgumentException before any network call. Each value is written under several key
     * names so readers of either naming find it.
     */
    private suspend fun sendMobileCommand(
        commandType: String,
        action: String,
        symbol: String,
        timeframe: String = "",
        positionTicket: Long = 0L,
        chartRevision: Long = 0L
    ): MobileCommandReceipt {
        val cleanedSymbol = symbol.trim()
        val cleanedTimeframe = timeframe.trim().uppercase(Locale.US)
        require(cleanedSymbol.isNotBlank() && cleanedSymbol.length <= 32) { "Invalid market symbol." }
        require(
            commandType != "SELECT_TIMEFRAME" ||
                cleanedTimeframe in setOf("M1", "M5", "M15", "M30", "H1", "H4", "D1")
        ) { "Invalid MT5 timeframe." }

        // The nonce is the send time in milliseconds, and the random command id is shared by both
        // id keys.
        val nonce = System.currentTimeMillis()
        val commandId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("command_id", commandId)
            .put("mobile_command_id", commandId)
            .put("command_nonce", nonce)
            .put("mobile_command_nonce", nonce)
            .put("command_type", commandType)
            .put("mobile_command_type", commandType)
            .put("action", action)
            .put("mobile_trade_action", if (commandType == "TRADE") action else "")
            .put("symbol", cleanedSymbol)
            .put("command_symbol", cleanedSymbol)
            .put("mobile_chart_symbol", cleanedSymbol)
            .put("timeframe", cleanedTimeframe)
            .put("command_timeframe", cleanedTimeframe)
            .put("mobile_chart_timeframe", cleanedTimeframe)
            .put("position_ticket", positionTicket)
            .put("mobile_position_ticket", positionTicket)
            .put("chart_revision", chartRevision)
            .put("origin", "mobile")

        // Older backends lack the mobile-command route; retry on the order-control route instead.
        val json = try {
            // The command is sent once on the main route; only the errors accepted by
            // shouldTryMobileFallback trigger a second send on the other route.
            request("api/trading/mobile-command", "POST", payload)
        } catch (error: Throwable) {
            if (shouldTryMobileFallback(error)) {
                request("api/trading/mobile-order-control", "POST", payload)
            } else {
                throw error
            }
        }
        // Reply fields may sit at the top level or under data.
        val data = json.objectCompat("data") ?: json
        // The reply's mobile_command_nonce wins, then command_nonce, then the nonce that was sent.
        val responseNonce = data.optLong("mobile_command_nonce", data.optLong("command_nonce", nonce))
        // The default message is only used when the reply carries none of its own.
        val defaultMessage = when (commandType) {
            "CLOSE_POSITIONS" -> "Close request sent for Acme-owned $cleanedSymbol positions. Waiting for MT5 confirmation."
            "SELECT_TIMEFRAME" -> "$cleanedTimeframe timeframe request sent. Waiting for MT5 confirmation."
            "TRADE" -> "$action request sent for $cleanedSymbol. Waiting for MT5 confirmation."
            "CANCEL_PENDING" -> "Cancel request sent for $cleanedSymbol. Waiting for MT5 confirmation."
            else -> "$cleanedSymbol chart request sent. Waiting for MT5 confirmation."
        }
        // A returned nonce of zero or below is replaced by the sent nonce, so the receipt always
        // holds a positive value.
        return MobileCommandReceipt(
            responseNonce.takeIf { it > 0L } ?: nonce,
            data.responseMessage(defaultMessage)
        )
    }

    /**
     * Only ApiException can trigger the fallback: route-style statuses (404, 405, 410, 415, 422,
     * 501) or messages that look like a missing route, including parseJsonResponse's HTML-page
     * message; IOExceptions and other errors return false and are rethrown by callers.
     */
    private fun shouldTryMobileFallback(error: Throwable): Boolean {
        val api = error as? ApiException ?: return false
        val message = api.message.orEmpty()
        return api.statusCode in setOf(404, 405, 410, 415, 422, 501) ||
            message.contains("web page instead of JSON", ignoreCase = true) ||
            message.contains("route", ignoreCase = true) ||
            message.contains("endpoint", ignoreCase = true) ||
            message.contains("not found", ignoreCase = true)
    }

    /**
     * The limit is clamped to 20..300. Both live requests are made before either reply is parsed,
     * since listOfNotNull evaluates its arguments first; the chart reply is tried before health,
     * and failed requests count as null.
     */
    suspend fun chart(limit: Int = 160): ChartSnapshot {
        val bounded = limit.coerceIn(20, 300)
        // Try the live chart and health responses first, then fall back to the ML dataset.
        val live = listOfNotNull(
            runCatching { request(cacheBust(ChartRoutes.chart(bounded))) }.getOrNull(),
            runCatching { request(cacheBust("api/trading/health")) }.getOrNull()
        ).firstNotNullOfOrNull { parseChartSnapshot(it, bounded) }
        if (live != null) return live

        // The dataset is only fetched when neither live reply holds bars; nothing usable yields an
        // empty ChartSnapshot.
        val dataset = runCatching { request(cacheBust(ChartRoutes.mlDataset(bounded))) }.getOrNull()
        return parseDatasetChart(dataset, bounded) ?: ChartSnapshot()
    }

    // Reads a JSON object that may also arrive as a serialized string.
    private fun objectValue(source: JSONObject, key: String): JSONObject? {
        source.optJSONObject(key)?.let { return it }
        val raw = source.optString(key).trim()
        // optString gives the value's text, so an object stored as JSON text is parsed; text not
        // shaped like {...} or failing to parse gives null.
        if (raw.startsWith("{") && raw.endsWith("}")) {
            return runCatching { JSONObject(raw) }.getOrNull()
        }
        return null
    }

    // Reads a JSON array that may also arrive as a serialized string.
    private fun arrayValue(source: JSONObject, key: String): JSONArray? {
        source.optJSONArray(key)?.let { return it }
        val raw = source.optString(key).trim()
        // Same rule as objectValue for arrays: only text shaped like [...] is parsed.
        if (raw.startsWith("[") && raw.endsWith("]")) {
            return runCatching { JSONArray(raw) }.getOrNull()
        }
        return null
    }

    /**
     * Collects the root and up to two levels of chart, snapshot, bridge, data, payload and health
     * containers, then takes bars from the first node holding a bars, candles, ohlc or items
     * array. Nodes are searched in insertion order, so root-level keys win over nested ones.
     */
    private fun parseChartSnapshot(root: JSONObject, limit: Int): ChartSnapshot? {
        val nodes = buildList {
            add(root)
            listOf(
                "chart",
                "snapshot",
                "bridge",
                "data",
                "payload",
                "health",
            ).forEach { key ->
                objectValue(root, key)?.let { nested ->
                    add(nested)
                    listOf(
                        "chart",
                        "snapshot",
                        "bridge",
                        "data",
                        "payload",
                        "health",
                    ).forEach { nestedKey ->
                        objectValue(nested, nestedKey)?.let(::add)
                    }
                }
            }
        }
        // Without any bar array the method returns null, so chart and tradingSync can try their
        // next source.
        val barsArray =
            nodes.firstNotNullOfOrNull { node ->
                listOf("bars", "candles", "ohlc", "items").firstNotNullOfOrNull { key ->
                    arrayValue(node, key)
                }
            } ?: return null
        // Entries that are not objects or that Candle.fromJson rejects are skipped.
        val parsedBars =
            buildList {
                for (i in 0 until barsArray.length()) {
                    val item = barsArray.optJSONObject(i) ?: continue
                    val candle = Candle.fromJson(item) ?: continue
                    add(candle)
                }
            }
        // Duplicate times keep their first occurrence, bars are sorted oldest first and only the
        // newest limit remain; with limit 3, times 5,3,5,4,1 give 3,4,5.
        val bars =
            parsedBars
                .distinctBy { it.time }
                .sortedBy { it.time }
                .takeLast(limit)
        // A bar array that held no usable candles is treated like no array at all.
        if (bars.isEmpty()) return null
        // Quote and identity fields come from the first node that has them; an updatedAt of "---"
        // becomes null.
        return ChartSnapshot(
            symbol = parseChartSnapshotFirstText(nodes, "symbol", "chart_symbol", "chartSymbol"),
            timeframe = parseChartSnapshotFirstText(nodes, "timeframe", "chart_timeframe", "chartTimeframe"),
            bid = parseChartSnapshotFirstDouble(nodes, "bid"),
            ask = parseChartSnapshotFirstDouble(nodes, "ask"),
            digits = parseChartSnapshotFirstInt(nodes, "digits"),
            updatedAt = parseChartSnapshotFirstText(nodes, "updated_at", "updatedAt")
                .takeIf { it != "---" },
            bars = bars,
        )
    }

    /**
     * Blank values and the text "null" are skipped; when no node has a usable value the result is
     * "---".
     */
    private fun parseChartSnapshotFirstText(
        nodes: List<JSONObject>,
        vararg keys: String,
    ): String =
        nodes.firstNotNullOfOrNull { node ->
            keys.firstNotNullOfOrNull { key ->
                val value = node.optString(key)
                if (value.isNotBlank() && value != "null") value else null
            }
        }.orEmpty().ifBlank { "---" }

    /**
     * Non-numeric values give NaN from optDouble and are skipped like infinite ones; nothing
     * usable gives 0.0.
     */
    private fun parseChartSnapshotFirstDouble(
        nodes: List<JSONObject>,
        vararg keys: String,
    ): Double =
        nodes.firstNotNullOfOrNull { node ->
            keys.firstNotNullOfOrNull { key ->
                if (node.has(key) && !node.isNull(key))
                    node.optDouble(key, Double.NaN).takeIf { it.isFinite() } else null
            }
        } ?: 0.0

    /**
     * The first node holding the key decides even when its value is not numeric, in which case
     * optInt gives 5; no node with the key also gives 5.
     */
    private fun parseChartSnapshotFirstInt(
        nodes: List<JSONObject>,
        vararg keys: String,
    ): Int =
        nodes.firstNotNullOfOrNull { node ->
            keys.firstNotNullOfOrNull { key ->
                if (node.has(key)) node.optInt(key, 5) else null
            }
        } ?: 5

    /**
     * Builds candles from ML dataset rows: each row's features_json is copied, OHLC and time
     * fields it lacks are filled from the row, and time falls back to time_unix or created_at_unix
     * when still absent.
     */
    private fun parseDatasetChart(root: JSONObject?, limit: Int): ChartSnapshot? {
        val items =
            root?.arrayCompat("items")
                ?: root?.objectCompat("data")?.arrayCompat("items")
                ?: return null
        val parsedCandles =
            buildList {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val internalCandle = run {
                        val feature = item.objectCompat("features_json") ?: JSONObject()
                        // Copying through text keeps the puts below from changing the row's own
                        // feature object.
                        val raw = JSONObject(feature.toString())
                        // Row-level fields fill in whatever the feature payload lacks.
                        listOf("time", "timestamp", "open", "high", "low", "close").forEach { key ->
                            if (!raw.has(key) && item.has(key)) {
                                raw.put(key, item.opt(key))
                            }
                        }
                        // A row without any positive time gets no time field, and Candle.fromJson
                        // decides what to do with it.
                        if (!raw.has("time")) {
                            val datasetTime = item.optLong("time_unix", item.optLong("created_at_unix", 0L))
                            if (datasetTime > 0L) {
                                raw.put("time", datasetTime)
                            }
                        }
                        Candle.fromJson(raw)
                    }
                    internalCandle?.let(::add)
                }
            }
        val bars =
            parsedCandles
                .distinctBy { it.time }
                .sortedBy { it.time }
                .takeLast(limit)
        if (bars.isEmpty()) return null
        // The row with the largest time_unix supplies the symbol, timeframe, quote, digits and
        // update time, with row_id breaking ties; rows that yielded no candle still take part.
        val latest =
            (0 until items.length())
                .mapNotNull { items.optJSONObject(it) }
                .maxWithOrNull(compareBy<JSONObject> { longFrom(it.opt("time_unix"), 0L) }.thenBy {
                    intFrom(it.opt("row_id"), 0)
                }) ?: JSONObject()
        return ChartSnapshot(
            symbol = latest.optString("symbol", "---"),
            timeframe = latest.optString("timeframe", "---"),
            bid = latest.optDouble("bid", 0.0),
            ask = latest.optDouble("ask", 0.0),
            digits = latest.optInt("digits", 5),
            updatedAt = latest.optString("updated_at").ifBlank { null },
            bars = bars,
        )
    }

    /**
     * fetchUsdToPhpRate runs on the IO dispatcher.
     */
    suspend fun usdToPhpRate(): ExchangeRateSnapshot = withContext(Dispatchers.IO) {
        fetchUsdToPhpRate()
    }

    /**
     * Returns null when no positions list is found anywhere, meaning unknown, and an empty list
     * when a list is present but empty; callers use null to move on to their next source.
     */
    private fun parsePositionsSnapshot(root: JSONObject?): List<Position>? {
        if (root == null) return null
        val nodes = mutableListOf<JSONObject>()
        nodes += root

        // Searches the root and one nested level of the listed containers, in this order.
        listOf(
            "health_state",
            "healthState",
            "data",
            "bridge",
            "payload",
            "snapshot",
            "trading",
            "positions",
        ).forEach { key ->
            root.objectCompat(key)?.let { node ->
                nodes += node
                listOf("data", "bridge", "payload", "snapshot", "trading", "positions").forEach { nestedKey ->
                    node.objectCompat(nestedKey)?.let(nodes::add)
                }
            }
        }

        val items = nodes.firstNotNullOfOrNull { node ->
            // A bare "items" array only counts under the positions object or a response carrying "ok".
            val nodeListExplicit =
                node.arrayCompat("items")?.takeIf {
                    node === root.objectCompat("positions") || node.has("ok")
                }
            // Key order decides which list wins when a node holds more than one.
            nodeListExplicit
                ?: node.arrayCompat("positions")
                ?: node.arrayCompat("open_positions_data")
                ?: node.arrayCompat("openPositionsData")
                ?: node.objectCompat("positions")?.let { nested -> nested.arrayCompat("items") }
        } ?: return null
        return items.mapObjects(Position::fromJson)
    }

    /**
     * Pages through the symbol list, at most 20 pages, keyed by symbol: a symbol seen again keeps
     * its first position but takes the newer quote. Stopping happens on an empty page or once the
     * count reaches total; with total 250 and 100 per page the loop ends after page 3.
     */
    suspend fun marketWatch(): List<MarketQuote> = withContext(Dispatchers.Default) {
        val quotesBySymbol = linkedMapOf<String, MarketQuote>()
        for (page in 1..20) {
            val symbolsResponse = request(cacheBust(MarketRoutes.symbols(page)))
            val data = symbolsResponse.objectCompat("data")
            val items = symbolsResponse.arrayCompat("items")
                ?: symbolsResponse.arrayCompat("marketWatch")
                ?: symbolsResponse.arrayCompat("market_watch")
                ?: symbolsResponse.arrayCompat("quotes")
                ?: data?.arrayCompat("items")
                ?: data?.arrayCompat("marketWatch")
                ?: data?.arrayCompat("market_watch")
                ?: data?.arrayCompat("quotes")
                ?: JSONArray()
            items.mapObjects(MarketQuote::fromJson).forEach { quote ->
                quotesBySymbol[quote.symbol] = quote
            }
            // Without a total field the default is the current count, so the loop stops after the
            // first page.
            val total = symbolsResponse.optInt("total", quotesBySymbol.size)
            if (items.length() <= 0 || quotesBySymbol.size >= total) {
                break
            }
        }
        quotesBySymbol.values.toList()
    }

    /**
     * Unlike parsePositionsSnapshot, a reply without items yields an empty list rather than null.
     */
    suspend fun positions(): List<Position> = withContext(Dispatchers.Default) {
        val response = request("api/trading/positions")
        val items = response.arrayCompat("items")
            ?: response.objectCompat("data")?.arrayCompat("items")
            ?: JSONArray()
        items.mapObjects(Position::fromJson)
    }

    /**
     * Only ON, OFF or WATCH after normalizedTradeMode are accepted, otherwise
     * IllegalArgumentException is thrown before any call; enabled is true for ON and WATCH.
     */
    suspend fun setMobileAutoTradeMode(mode: String): String {
        val normalizedMode = mode.normalizedTradeMode().takeIf { it in setOf("ON", "OFF", "WATCH") }
            ?: throw IllegalArgumentException("Invalid AutoTrade mode.")
        val body = JSONObject().put("mode", normalizedMode)
            .put("auto_trade_mode", normalizedMode)
            .put("enabled", normalizedMode != "OFF")
        val response = try {
            request("api/trading/mobile-order-control", "POST", body)
        } catch (error: Throwable) {
            // Retry through the generic mobile command endpoint when the error allows it.
            if (!shouldTryMobileFallback(error)) throw error
            // The fallback copies the body through text and adds the AUTO_TRADE command fields, so
            // the first body stays unchanged.
            val fallback = JSONObject(body.toString())
                .put("command_type", "AUTO_TRADE")
                .put("mobile_command_type", "AUTO_TRADE")
                .put("action", normalizedMode)
            request("api/trading/mobile-command", "POST", fallback)
        }
        // Returns the server's message, or a default naming the requested mode.
        return response.responseMessage("AutoTrade mode request sent: $normalizedMode. Waiting for MT5 confirmation.")
    }

    /**
     * The side is accepted case-insensitively but only as BUY or SELL; anything else throws before
     * a command is built.
     */
    suspend fun submitManualTrade(side: String, symbol: String, chartRevision: Long): MobileCommandReceipt {
        val action = side.trim().uppercase(Locale.US).takeIf { it in setOf("BUY", "SELL") }
            ?: throw IllegalArgumentException("Invalid manual trade action.")
        return sendMobileCommand("TRADE", action, symbol = symbol, chartRevision = chartRevision)
    }

    /**
     * The same value is used as command type and action, so close and cancel requests differ only
     * in that value.
     */
    suspend fun cancelOrder(symbol: String, closePositions: Boolean, chartRevision: Long): MobileCommandReceipt {
        val action = if (closePositions) "CLOSE_POSITIONS" else "CANCEL_PENDING"
        return sendMobileCommand(action, action, symbol = symbol, chartRevision = chartRevision)
    }

    suspend fun selectMobileSymbol(symbol: String): MobileCommandReceipt =
        sendMobileCommand("SELECT_SYMBOL", "SELECT_SYMBOL", symbol = symbol)

    /**
     * Unlike the other chart commands, this posts straight to the timeframe route with no fallback
     * route and no symbol or timeframe check; the receipt nonce prefers the reply's command_nonce,
     * then mobile_command_nonce, then the sent nonce.
     */
    suspend fun selectMobileTimeframe(symbol: String, timeframe: String): MobileCommandReceipt {
        val normalizedTimeframe = timeframe.trim().uppercase(Locale.US)
        val nonce = System.currentTimeMillis()
        val body = JSONObject()
            .put("symbol", symbol.trim())
            .put("timeframe", normalizedTimeframe)
            .put("origin", "mobile")
            .put("command_nonce", nonce)
            .put("command_id", UUID.randomUUID().toString())
        val response = request("api/trading/timeframe", "POST", body)
        return MobileCommandReceipt(
            nonce = response.optLong("command_nonce", response.optLong("mobile_command_nonce", nonce)),
            message = response.responseMessage("$normalizedTimeframe requested. Waiting for MT5 confirmation.")
        )
    }

    /**
     * The cache-busted read is parsed by the same lookup tradingSync uses for its fallback
     * timeframe state.
     */
    suspend fun timeframeState(): TimeframeSyncState =
        parseTimeframeStateResponse(request(cacheBust("api/trading/timeframe-state")))

    /**
     * Builds Health from a copy of the health object, overlaying values resolved from the bot
     * status first and then from health, envelope, data and root in that order. Bot symbol and
     * timeframe win unless "---", bot latency wins when positive, and bot updatedAt wins when not
     * null.
     */
    private fun parseHealthResponse(root: JSONObject, bot: BotStatus): Health {
        val envelope = healthEnvelope(root)
        val data = envelope.objectCompat("data")
        val health = healthData(root)
        val identity = currentBridgeHeaderIdentity(envelope)
        // A copy is edited so the response object passed in stays unchanged.
        val enriched = JSONObject(health.toString())
        val allObjects = listOfNotNull(health, envelope, data, root)
        val chartSymbol = bot.symbol.takeIf { it != "---" }
            ?: identity.symbol.ifBlank { firstText(allObjects, "chart_symbol", "chartSymbol", "symbol") }
        val chartTimeframe = bot.timeframe.takeIf { it != "---" }
            ?: identity.timeframe.ifBlank { firstText(allObjects, "chart_timeframe", "chartTimeframe", "timeframe") }
        val latency = bot.latencyMs.takeIf { it > 0 } ?: firstInt(allObjects, "latency", "execution_latency_ms") ?: 0
        val updatedAt = bot.updatedAt ?: firstText(allObjects, "updated_at", "updatedAt", "bridge_updated_at")
        enriched.put("chart_symbol", chartSymbol)
        enriched.put("chart_timeframe", chartTimeframe)
        enriched.put("latency", latency)
        enriched.put("updated_at", updatedAt)
        enriched.put("is_stale", bot.isStale)
        enriched.put("live", bot.live)
        enriched.put("source_mode", firstText(allObjects, "source_mode", "sourceMode", "source").ifBlank { "bridge" })
        // The login is 0 when the bridge header has none.
        enriched.put("account_login", identity.accountLogin.takeIf { it > 0L } ?: 0L)
        enriched.put("account_server", firstText(allObjects, "account_server", "accountServer"))
        enriched.put("account_currency", bot.accountCurrency.ifBlank { firstText(allObjects, "account_currency", "accountCurrency") })
        // Account figures are only put when found, so values already in the health copy survive
        // otherwise.
        firstDouble(allObjects, "balance", "account_balance", "accountBalance")?.let { enriched.put("balance", it) }
        firstDouble(allObjects, "equity", "account_equity", "accountEquity")?.let { enriched.put("equity", it) }
        firstDouble(allObjects, "free_margin", "freeMargin")?.let { enriched.put("free_margin", it) }
        firstDouble(allObjects, "margin_level", "marginLevel")?.let { enriched.put("margin_level", it) }
        firstInt(allObjects, "open_positions", "openPositions")?.let { enriched.put("open_positions", it) }
        return Health.fromJson(enriched)
    }

    /**
     * The first non-empty value across objects, then keys, wins; the text "null" is skipped and
     * nothing found gives "".
     */
    private fun firstText(objects: List<JSONObject>, vararg keys: String): String {
        for (source in objects) {
            for (key in keys) {
                val value = source.optString(key).trim()
                if (value.isNotEmpty() && value != "null") return value
            }
        }
        return ""
    }

    /**
     * Values that are present but not numeric read as NaN and are skipped, so the search goes on
     * to the next key.
     */
    private fun firstDouble(objects: List<JSONObject>, vararg keys: String): Double? {
        for (source in objects) {
            for (key in keys) {
                if (source.has(key) && !source.isNull(key)) {
                    val value = source.optDouble(key, Double.NaN)
                    if (!value.isInfinite() && !value.isNaN()) return value
                }
            }
        }
        return null
    }

    /**
     * A present non-null key decides even when its value is not numeric, in which case optInt
     * gives 0.
     */
    private fun firstInt(objects: List<JSONObject>, vararg keys: String): Int? {
        for (source in objects) {
            for (key in keys) {
                if (source.has(key) && !source.isNull(key)) return source.optInt(key)
            }
        }
        return null
    }

    /**
     * Searches the timeframe state containers under several spellings; the envelope itself counts
     * only when it has confirmed or requested fields or a revision, otherwise fromJson receives
     * null.
     */
    private fun parseTimeframeStateResponse(root: JSONObject?): TimeframeSyncState {
        if (root == null) return TimeframeSyncState()
        val envelope = healthEnvelope(root)
        val data = envelope.objectCompat("data")
        val health = healthData(root)
        val state = envelope.objectCompat("timeframe_state")
            ?: envelope.objectCompat("timeframeState")
            ?: data?.objectCompat("timeframe_state")
            ?: data?.objectCompat("timeframeState")
            ?: health.objectCompat("timeframe_sync")
            ?: health.objectCompat("timeframeSync")
            ?: health.objectCompat("chart_state")
            ?: health.objectCompat("chartState")
            ?: envelope.takeIf {
                it.has("confirmed_timeframe") || it.has("requested_timeframe") ||
                    it.has("confirmed_symbol") || it.has("revision")
            }
        return TimeframeSyncState.fromJson(state)
    }

    /**
     * Searches the root and two levels of the listed containers, de-duplicated by text, for the
     * first positive long under any key; "12" gives 12, while "0", "x" and non-numeric values are
     * skipped.
     */
    private fun firstLongCompat(root: JSONObject, vararg keys: String): Long? {
        val objects = mutableListOf<JSONObject>()
        objects += root
        val nestedKeys = listOf(
            "health_state", "healthState", "data", "health", "signalState", "signal_state", "bridge", "payload",
            "snapshot", "trading", "timeframe_sync", "timeframeSync", "chart_state", "chartState",
            "timeframe_state", "timeframeState"
        )
        nestedKeys.forEach { key ->
            root.objectCompat(key)?.let { nested ->
                objects += nested
                nestedKeys.forEach { nestedKey -> nested.objectCompat(nestedKey)?.let(objects::add) }
            }
        }
        return objects.distinctBy { it.toString() }.firstNotNullOfOrNull { source ->
            keys.firstNotNullOfOrNull { key ->
                if (!source.has(key) || source.isNull(key)) null else when (val value = source.opt(key)) {
                    is Number -> value.toLong()
                    is String -> value.trim().toLongOrNull()
                    else -> null
                }?.takeIf { it > 0L }
            }
        }
    }

    /**
     * Bot-only monitor snapshot built from the live-state and health data, cached briefly.
     */
    suspend fun botMonitorSnapshot(): BotMonitorSnapshot = withContext(Dispatchers.Default) {
        // The mutex keeps refreshes one at a time; a caller that waits here finds the just-built
        // snapshot in the cache when it gets in.
        botMonitorMutex.withLock {
            val now = System.currentTimeMillis()

            // Serve a very short-lived cache; the mutex keeps a single refresh in flight.
            cachedBotMonitor?.let { cached ->
                if (now - cachedBotMonitorAt < ApiConfig.BOT_MONITOR_CACHE_MS) return@withContext cached
            }

            // Poll live state first.
            val liveState = runCatching {
                // A live-state failure falls back to health; a health failure here propagates out
                // of the method.
                request(cacheBust("api/trading/live-state"))
            }.getOrElse {
                // Fall back to the health endpoint if live state fails.
                request(cacheBust("api/trading/health"))
            }
            // Prefer a health response carrying the EA signal state when live state lacks it.
            val root = if (findSignalState(liveState) != null) {
                liveState
            } else {
                // A second health request is made only when live state lacks a signal state, and
                // it is used only if it has one.
                runCatching { request(cacheBust("api/trading/health")) }.getOrNull()
                    ?.takeIf { findSignalState(it) != null }
                    ?: liveState
            }

            // Bot status comes only from the EA bridge state; without it a waiting status is used.
            val botFromBridge = exactBotPanelStatus(root) ?: waitingBotPanelStatus(liveState)
            // Diagnostics are built from the live-state reply, not from the root picked for the
            // bot status.
            val diagnostics = parseHealthResponse(liveState, botFromBridge)
            val bridgeIdentity = currentBridgeHeaderIdentity(liveState)

            // Earlier positions are reused only while symbol and EA version are unchanged and the
            // snapshot is under 30 seconds old.
            val previous = cachedBotMonitor
            val cachedPositions = previous?.positions
                ?.takeIf {
                    previous.botStatus.symbol.equals(botFromBridge.symbol, ignoreCase = true) &&
                        previous.botStatus.eaVersion.equals(botFromBridge.eaVersion, ignoreCase = true) &&
                        now - cachedBotMonitorAt < 30000L
                }
            val inlinePositions = parsePositionsSnapshot(liveState)
                ?: parsePositionsSnapshot(root)
            // Text clues that the bot holds an open trade; only when one matches is a separate
            // positions fetch considered.
            val botSeemsManagingTrade = botFromBridge.botGate.contains("MANAGING", ignoreCase = true) ||
                botFromBridge.tradePlanStatus.contains("ACTIVE", ignoreCase = true) ||
                botFromBridge.botReason.contains("active BUY", ignoreCase = true) ||
                botFromBridge.botReason.contains("active SELL", ignoreCase = true)

            // Fetch positions only when the bot seems to manage a trade and none are known,
            // at most once per 30 seconds; a failed fetch is ignored.
            val fetchedPositions = if (
                inlinePositions == null &&
                cachedPositions == null &&
                botSeemsManagingTrade &&
                now - lastBotPositionFetchAt >= 30000L
            ) {
                // The fetch time is recorded before the request, so a failing fetch also waits 30
                // seconds before it is tried again.
                lastBotPositionFetchAt = now
                runCatching {
                    val positionsRoot = request(cacheBust("api/trading/positions"))
                    // A reply with no positions list counts as an empty list, while a failed
                    // request gives null.
                    parsePositionsSnapshot(positionsRoot) ?: emptyList<Position>()
                }.getOrNull()
            } else {
                null
            }

            // A bot symbol of "---" lets every position through, and accounts are compared only
            // when both logins are positive.
            val positions = (inlinePositions ?: cachedPositions ?: fetchedPositions ?: emptyList<Position>())
                .filter { position ->
                    val symbolMatches = botFromBridge.symbol == "---" ||
                        position.symbol.equals(botFromBridge.symbol, ignoreCase = true)
                    val accountMatches = bridgeIdentity.accountLogin <= 0L ||
                        position.accountLogin <= 0L ||
                        bridgeIdentity.accountLogin == position.accountLogin
                    symbolMatches && accountMatches
                }

            BotMonitorSnapshot(
                health = diagnostics,
                botStatus = botFromBridge,
                positions = positions
            ).also {
                cachedBotMonitor = it
                // The cache time is taken after the work, so the cache lifetime starts when the
                // snapshot is ready.
                cachedBotMonitorAt = System.currentTimeMillis()
            }
        }
    }

    // The status of a root's own EA signal state, kept only when its source matches the root's
    // bridge header; null when the root carries no EA state.
    private fun exactBotPanelStatus(root: JSONObject): BotStatus? {
        // Without allowMissingAuthority, a root with no comparable identity fields is rejected.
        if (!containsExplicitEaSignalState(root)) return null
        return parseBotStatusResponse(root).takeIf {
            sameCurrentBridgeIdentity(currentBridgeHeaderIdentity(root), botSourceIdentity(root, it))
        }
    }

    // The health status with its execution state reset, waiting for a verified EA state.
    private fun waitingBotPanelStatus(live: JSONObject): BotStatus =
        withoutUnverifiedExecutionState(parseBotStatusResponse(healthEnvelope(live)))

    // The trading sync gathers live state, chart, dataset, audit and position data under a
    // mutex, merges the timeframe state and caches the result.
    suspend fun tradingSync(
        limit: Int = 120,
        includeDatasetFallback: Boolean = true,
        includeChartPayload: Boolean = true
    ): TradingSyncSnapshot = withContext(Dispatchers.Default) {
        // The sync runs under tradingSyncMutex, so concurrent callers queue and the later ones
        // usually get the cached result. Steps: cache check, live-state with health as fallback,
        // bot status from the most trusted source, dataset and audit fallbacks, merging in
        // currentBotStatus, chart choice, timeframe revision merge and positions.
        tradingSyncMutex.withLock {
            // Replaces a missing or placeholder chart identity, quote or digits with the bot status
            // values, falling back to the bridge identity for symbol and timeframe.
            fun normalizeChartIdentity(
                bot: BotStatus,
                authority: BotSourceIdentity,
                snapshot: ChartSnapshot?
            ): ChartSnapshot? {
                // Without a parsed chart there is nothing to normalise.
                if (snapshot == null) return null
                // "---" and blanks count as missing; the chart's own value wins, then the bot
                // status, then the bridge identity.
                val symbol = snapshot.symbol.takeUnless { it.isBlank() || it == "---" }
                    ?: bot.symbol.takeUnless { it == "---" }
                    ?: authority.symbol
                val timeframe = snapshot.timeframe.takeUnless { it.isBlank() || it == "---" }
                    ?: bot.timeframe.takeUnless { it == "---" }
                    ?: authority.timeframe
                // bid and ask fall back to the bot's market price when not positive, and digits
                // outside 2..10 are replaced by the bot's.
                return snapshot.copy(
                    symbol = symbol,
                    timeframe = timeframe,
                    bid = snapshot.bid.takeIf { it > 0.0 } ?: bot.marketPrice,
                    ask = snapshot.ask.takeIf { it > 0.0 } ?: bot.marketPrice,
                    digits = snapshot.digits.takeIf { it in 2..10 } ?: bot.digits,
                    updatedAt = snapshot.updatedAt ?: bot.updatedAt
                )
            }

            // A chart matches when it has bars and its symbol and timeframe agree with the
            // bridge identity (or the bot status when the identity is blank); "---" counts as unknown.
            fun matchesBridge(
                authority: BotSourceIdentity,
                bot: BotStatus,
                snapshot: ChartSnapshot?
            ): Boolean {
                // A chart without bars never matches, so the next chart source is tried.
                if (snapshot == null || snapshot.bars.isEmpty()) return false
                val expectedSymbol = authority.symbol.ifBlank { bot.symbol.takeUnless { it == "---" }.orEmpty() }
                val expectedTimeframe = authority.timeframe.ifBlank { bot.timeframe.takeUnless { it == "---" }.orEmpty() }
                // With expected EURUSD, a chart symbol of "---" or "eurusd" matches and GBPUSD
                // does not; a blank expected value matches anything.
                val symbolMatches = expectedSymbol.isBlank() || snapshot.symbol == "---" ||
                    snapshot.symbol.equals(expectedSymbol, true)
                val timeframeMatches = expectedTimeframe.isBlank() || snapshot.timeframe == "---" ||
                    snapshot.timeframe.equals(expectedTimeframe, true)
                return symbolMatches && timeframeMatches
            }

            val now = System.currentTimeMillis()
            val previous = cachedTradingSync
            // A fresh cache serves the call unless a chart is wanted and the cached snapshot has
            // no bars, so a snapshot built without a chart cannot answer a chart request.
            if (previous != null &&
                now - cachedTradingSyncAt < ApiConfig.TRADING_SYNC_CACHE_MS &&
                (!includeChartPayload || previous.chart.bars.isNotEmpty())
            ) return@withContext previous
            // Candle count is clamped to 20..300.
            val safeCandles = limit.coerceIn(20, 300)
            val liveStateRoot = runCatching { request(cacheBust("api/trading/live-state")) }.getOrNull()
            // A live-state failure is swallowed, but a failing health request propagates and fails
            // the whole sync.
            val coreRoot = liveStateRoot ?: request(cacheBust("api/trading/health"))
            val healthRoot = healthEnvelope(coreRoot)
            // The bridge header identity is the reference every other source is checked against.
            val authority = currentBridgeHeaderIdentity(coreRoot)
            // EA state is taken from live state, then from its health envelope, and only then from
            // a separately cached health reply, which may cost one extra request.
            val exactBotRoot = when {
                containsExplicitEaSignalState(coreRoot) -> coreRoot
                containsExplicitEaSignalState(healthRoot) -> healthRoot
                else -> cachedExactBotRoot(now)
            }
            // Strict matching: EA state whose identity cannot be compared with the bridge header
            // is dropped.
            val exactBotStatus = exactBotRoot
                ?.takeIf { containsExplicitEaSignalState(it) }
                ?.let { root ->
                    parseBotStatusResponse(root).takeIf {
                        sameCurrentBridgeIdentity(authority, botSourceIdentity(root, it), allowMissingAuthority = false)
                    }
                }
            val incomingBotStatus = exactBotStatus ?: parseBotStatusResponse(healthRoot)
            // Even without a chart payload 20 bars are requested, because the chart reply is also
            // read for EA state, KSL state and the timeframe revision.
            val fullChartCandles = if (includeChartPayload) safeCandles else 20
            val fullChartRoot = runCatching {
                request(cacheBust(ChartRoutes.chart(fullChartCandles)))
            }.getOrNull()
            val fullChart = fullChartRoot?.let { parseChartSnapshot(it, fullChartCandles) }
            // EA state inside the chart reply is only considered when no verified status came from
            // live state or health.
            val fullChartBotStatus = fullChartRoot
                ?.takeIf { exactBotStatus == null && containsExplicitEaSignalState(it) }
                ?.let { root ->
                    parseBotStatusResponse(root).takeIf {
                        sameCurrentBridgeIdentity(authority, botSourceIdentity(root, it), allowMissingAuthority = false)
                    }
                }
            val selectedBotStatus = exactBotStatus ?: fullChartBotStatus
            // The dataset is only fetched when no verified status exists and the bridge names both
            // a symbol and a timeframe.
            val authorityDataset = if (selectedBotStatus != null || authority.symbol.isBlank() || authority.timeframe.isBlank()) null else cachedDatasetRoot(now, authority.symbol, authority.timeframe)
            // The audit journal is likewise only consulted when no verified status exists.
            val fallbackAudit = if (selectedBotStatus != null) null else parseAuditSnapshot(cachedAuditRoot(now), authority)
            val authorityDatasetState = parseDatasetPanelState(authorityDataset, authority, fallbackAudit, fullChart)
            // EA version for matching dataset configuration: the bridge header, then the audit
            // row, then the incoming status, with any leading V removed.
            val authorityConfigEaVersion = authority.eaVersion.ifBlank { fallbackAudit?.eaVersion?.takeUnless(String::isBlank).orEmpty() }
                .ifBlank { incomingBotStatus.eaVersion }
                .let(::normalizeEaVersion)
            // The incoming status stands in for configuration only when it carries inputs, a
            // target, an arm level or a spread limit.
            val activeInputs = parseDatasetConfigurationState(authorityDataset, authority, authorityConfigEaVersion)
                ?: incomingBotStatus.takeIf { it.inputSettings.isNotEmpty() || it.tradePlanTarget > 0.0 || it.armAt > 0.0 || it.maxSpreadPoints > 0 }
            // Verified EA state, then a matching dataset row, then the incoming status with its
            // execution fields reset.
            val derivedBotStatus = selectedBotStatus
                ?: authorityDatasetState?.bot
                ?: withoutUnverifiedExecutionState(incomingBotStatus)
            // exactDataset is true when the base status came from verified EA state or a matching
            // dataset row.
            val botStatus = currentBotStatus(
                liveRoot = coreRoot,
                chartRoot = fullChartRoot,
                base = derivedBotStatus,
                exactDataset = selectedBotStatus != null || authorityDatasetState != null,
                configuration = activeInputs,
                authority = authority,
                audit = fallbackAudit,
                ksl = parseKslPanelState(fullChartRoot)
            )
            val health = parseHealthResponse(coreRoot, botStatus)

            // Chart payloads are only normalised when the caller asked for a chart; otherwise the
            // previous complete chart is reused.
            val fullChartNormalized = if (includeChartPayload) {
                normalizeChartIdentity(botStatus, authority, fullChart)
            } else null
            val healthChartNormalized = if (includeChartPayload) {
                normalizeChartIdentity(botStatus, authority, parseChartSnapshot(healthRoot, safeCandles))
            } else null
            // The dataset chart is only fetched when a chart is wanted, fallback is allowed,
            // neither live chart matches and the identity is complete; even then it is kept only
            // if it matches.
            val datasetFallbackChart = if (!includeChartPayload || !includeDatasetFallback) {
                null
            } else if (matchesBridge(authority, botStatus, fullChartNormalized) ||
                matchesBridge(authority, botStatus, healthChartNormalized)
            ) {
                null
            } else if (authority.symbol.isBlank() || authority.timeframe.isBlank()) {
                null
            } else {
                val datasetRoot = runCatching {
                    request(cacheBust(ChartRoutes.mlDataset(safeCandles, authority.symbol, authority.timeframe)))
                }.getOrNull()
                normalizeChartIdentity(botStatus, authority, parseDatasetChart(datasetRoot, safeCandles))
                    ?.takeIf { matchesBridge(authority, botStatus, it) }
            }
            // Without a chart request the previous chart is kept when it has bars.
            val preservedChart = previous?.chart?.takeIf { !includeChartPayload && it.bars.isNotEmpty() }
            // Chart priority: kept chart, full chart, health chart, dataset chart, then a
            // quote-only chart with no bars.
            val chart = when {
                preservedChart != null -> preservedChart
                fullChartNormalized != null && matchesBridge(authority, botStatus, fullChartNormalized) -> fullChartNormalized
                healthChartNormalized != null && matchesBridge(authority, botStatus, healthChartNormalized) -> healthChartNormalized
                datasetFallbackChart != null -> datasetFallbackChart
                else -> ChartSnapshot(
                    symbol = botStatus.symbol,
                    timeframe = botStatus.timeframe,
                    bid = botStatus.marketPrice,
                    ask = botStatus.marketPrice,
                    digits = botStatus.digits,
                    updatedAt = botStatus.updatedAt,
                    bars = emptyList()
                )
            }
            // Keys searched for a revision when the timeframe state has none.
            val revisionKeys = arrayOf(
                "chart_state_revision", "chart_revision", "timeframe_revision",
                "bridge_revision", "revision"
            )
            val healthTimeframeState = parseTimeframeStateResponse(healthRoot)
            val chartTimeframeState = parseTimeframeStateResponse(fullChartRoot)
            // A higher revision wins; otherwise a non-waiting state replaces a waiting one.
            var timeframeState = if (chartTimeframeState.revision > healthTimeframeState.revision) {
                // For example chart revision 7 against health revision 5 picks the chart; with
                // equal revisions a non-waiting chart state replaces a waiting health state.
                chartTimeframeState
            } else if (!chartTimeframeState.status.equals("waiting", true) &&
                healthTimeframeState.status.equals("waiting", true)
            ) {
                chartTimeframeState
            } else {
                healthTimeframeState
            }
            // Revision comes from the chosen state when positive, then from the health reply's
            // keys, then from the chart reply's.
            var revision = timeframeState.revision.takeIf { it > 0L }
                ?: firstLongCompat(healthRoot, *revisionKeys)
                ?: fullChartRoot?.let { firstLongCompat(it, *revisionKeys) }
            // The timeframe-state endpoint is only queried when no revision was found; a failed or
            // skipped call parses to the default state.
            val timeframeRoot = if (revision == null) {
                runCatching { request(cacheBust("api/trading/timeframe-state")) }.getOrNull()
            } else null
            val fallbackTimeframeState = parseTimeframeStateResponse(timeframeRoot)
            // The fallback state is merged by the same rule: a higher revision or a non-waiting
            // state over a waiting one.
            timeframeState = if (fallbackTimeframeState.revision > timeframeState.revision) {
                fallbackTimeframeState
            } else if (!fallbackTimeframeState.status.equals("waiting", true) &&
                timeframeState.status.equals("waiting", true)
            ) {
                fallbackTimeframeState
            } else {
                timeframeState
            }
            // A positive revision on the merged state overrides one found by key search.
            if (timeframeState.revision > 0L) revision = timeframeState.revision
            // Alignment needs chart and bot to agree on known symbol and timeframe; any "---"
            // makes it unknown.
            val alignmentKnown = chart.symbol != "---" && botStatus.symbol != "---" &&
                chart.symbol.equals(botStatus.symbol, true) &&
                chart.timeframe != "---" && botStatus.timeframe != "---" &&
                chart.timeframe.equals(botStatus.timeframe, true)
            // Example: a waiting state with a live bot, aligned chart and revision 12 gives
            // "synced"; without a revision it gives "waiting_revision"; a stale bot gives
            // "waiting".
            val syncState = when {
                timeframeState.status.isNotBlank() && !timeframeState.status.equals("waiting", true) -> timeframeState.status
                !botStatus.isStale && alignmentKnown && revision != null -> "synced"
                !botStatus.isStale && alignmentKnown -> "waiting_revision"
                else -> "waiting"
            }
            // Blank requested fields are filled from the chart and blank confirmed fields from the
            // bot status.
            val resolvedTimeframeState = timeframeState.copy(
                requestedSymbol = timeframeState.requestedSymbol.ifBlank { chart.symbol.takeIf { it != "---" }.orEmpty() },
                confirmedSymbol = timeframeState.confirmedSymbol.ifBlank { botStatus.symbol.takeIf { it != "---" }.orEmpty() },
                requested = timeframeState.requested.ifBlank { chart.timeframe.takeIf { it != "---" }.orEmpty() },
                confirmed = timeframeState.confirmed.ifBlank { botStatus.timeframe.takeIf { it != "---" }.orEmpty() },
                status = syncState,
                origin = timeframeState.origin.ifBlank { "shared_mobile_sync" },
                revision = revision ?: 0L
            )
            // Positions embedded in the replies come first; otherwise positions() is called, and
            // its failure falls back to the previous positions or an empty list.
            val positions = parsePositionsSnapshot(coreRoot)
                ?: parsePositionsSnapshot(healthRoot)
                ?: parsePositionsSnapshot(fullChartRoot)
                ?: runCatching { positions() }.getOrElse { previous?.positions ?: emptyList() }
            TradingSyncSnapshot(
                health = health,
                botStatus = botStatus,
                chart = chart,
                timeframeSync = resolvedTimeframeState,
                positions = positions
            ).also {
                cachedTradingSync = it
                // The cache time is stamped after the work is done, as in botMonitorSnapshot.
                cachedTradingSyncAt = System.currentTimeMillis()
            }
        }
    }

    // Helpers for parsing bot-status JSON responses: they decode embedded JSON strings,
    // collect nested objects and arrays with their paths, normalise key names, and
    // compute an execution score for a node.
    private fun parseBotStatusResponseDecodeArray(raw: Any?): JSONArray? {
        if (raw is JSONArray) return raw

        /**
         * &amp; is decoded last, so "&amp;quot;" becomes "&quot;" and is not turned into a quote
         * in the same pass.
         */
        var text = raw?.toString()?.trim().orEmpty()
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("&amp;", "&")
        // A string-encoded array may be quoted several times; unwrap up to four layers.
        repeat(4) {
            // Bracketed text is parsed directly, then once more with escaped quotes and
            // backslashes undone.
            if (text.startsWith("[") && text.endsWith("]")) {
                runCatching { JSONArray(text) }
                    .getOrNull()
                    ?.let { return it }
                if (text.contains("\\\"")) {
                    val unescaped = text.replace("\\\"", "\"").replace("\\\\", "\\")
                    runCatching { JSONArray(unescaped) }
                        .getOrNull()
                        ?.let { return it }
                }
                // Bracketed text that fails both parses ends the decoding with null.
                return null
            }
            if (text.startsWith("\"") && text.endsWith("\"")) {
                text = runCatching { JSONArray("[${text}]").optString(0) }.getOrElse { text }
                // The unquoted text is tried again on the next pass.
                return@repeat
            }
            return null
        }
        return null
    }

    /**
     * Depth-first walk that records every object under a dotted path such as
     * root.data.signal_state or root.items[2], plus every array; JSON text held in strings is
     * decoded and walked as if it were nested. Past depth 8 nothing more is recorded.
     */
    private fun parseBotStatusResponseCollectJson(
        source: JSONObject,
        path: String,
        depth: Int,
        objects: MutableList<JsonNode>,
        arrays: MutableList<JsonArrayNode>,
    ) {
        if (depth > 8) return
        objects += JsonNode(path = path, value = source)
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val child = source.opt(key)
            when (child) {
                is JSONObject -> parseBotStatusResponseCollectJson(child, "$path.$key", depth + 1, objects, arrays)
                is JSONArray -> {
                    arrays += JsonArrayNode(path = "$path.$key", value = child)
                    for (index in 0 until child.length()) {
                        val item = child.opt(index)
                        when (item) {
                            is JSONObject -> parseBotStatusResponseCollectJson(item, "$path.$key[$index]", depth + 1, objects, arrays)
                            is String -> {
                                // A string element is decoded as an object or an array; only
                                // braced or bracketed text can decode, so at most one branch
                                // applies.
                                decodeBotStatusObject(item)?.let {
                                    parseBotStatusResponseCollectJson(it, "$path.$key[$index]", depth + 1, objects, arrays)
                                }
                                parseBotStatusResponseDecodeArray(item)?.let {
                                    arrays += JsonArrayNode(path = "$path.$key[$index]", value = it)
                                }
                            }
                            else -> Unit
                        }
                    }
                }
                is String -> {
                    decodeBotStatusObject(child)?.let {
                        parseBotStatusResponseCollectJson(it, "$path.$key", depth + 1, objects, arrays)
                    }
                    parseBotStatusResponseDecodeArray(child)?.let {
                        arrays += JsonArrayNode(path = "$path.$key", value = it)
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Folds case and drops underscores and hyphens, so "trade_Plan-status" and "tradePlanStatus"
     * both become "tradeplanstatus".
     */
    private fun parseBotStatusResponseNormalized(value: String): String =
        value.lowercase(Locale.US).replace("_", "").replace("-", "")

    /**
     * A key counts only when present, not null, and not blank or the text "null" when it is a
     * string.
     */
    private fun parseBotStatusResponseHasRealValue(source: JSONObject, key: String): Boolean {
        if (!source.has(key) || source.isNull(key)) return false
        val raw = source.opt(key)
        return if (raw is String) {
            raw.trim().isNotEmpty() && !raw.trim().equals("null", ignoreCase = true)
        } else {
            true
        }
    }

    /**
     * Scores how much a node looks like EA execution state: weighted keys with real values, a
     * second bonus for keys whose normalised name ends with certain markers, and large path
     * bonuses. An object at root.data.signalState holding bot_gate and bot_reason scores 12+12,
     * then 12+12, then 100 for the path: 148.
     */
    private fun parseBotStatusResponseExecutionScore(node: JsonNode): Int {
        val source = node.value
        var score = 0
        val weightedKeys = mapOf(
            "trade_plan_status" to 14,
            "tradePlanStatus" to 14,
            "trade_plan_entry" to 6,
            "tradePlanEntry" to 6,
            "entry" to 3,
            "trade_plan_sl" to 6,
            "tradePlanSl" to 6,
            "sl" to 3,
            "trade_plan_tp" to 6,
            "tradePlanTp" to 6,
            "tp" to 3,
            "trade_plan_signal" to 4,
            "tradePlanSignal" to 4,
            "trade_plan_arrow" to 4,
            "tradePlanArrow" to 4,
            "arrow" to 2,
            "trade_plan_sure_profit" to 4,
            "tradePlanSureProfit" to 4,
            "sure_profit" to 2,
            "sureProfit" to 2,
            "bot_gate" to 12,
            "botGate" to 12,
            "gate" to 8,
            "bot_reason" to 12,
            "botReason" to 12,
            "reason" to 7,
            "bot_last_action" to 8,
            "botLastAction" to 8,
            "last_action" to 5,
            "lastAction" to 5,
            "effective_auto_trade_mode" to 8,
            "effectiveAutoTradeMode" to 8,
            "bot_auto_trade" to 7,
            "botAutoTrade" to 7,
            "auto_trade" to 5,
            "autoTrade" to 5,
            "mobile_order_trigger_enabled" to 5,
            "mobileOrderTriggerEnabled" to 5,
            "mobile_command_status" to 4,
            "mobileCommandStatus" to 4,
            "bot_input_settings" to 18,
            "botInputSettings" to 18,
            "inputs" to 8,
            "botInputs" to 12,
            "tradePlan" to 15,
            "trade_plan" to 15,
            "botStatus" to 15,
            "bot_status" to 15,
            "symbol" to 1,
            "timeframe" to 1,
            "live" to 1,
        )
        weightedKeys.forEach { (key, value) ->
            if (parseBotStatusResponseHasRealValue(source, key)) score += value
        }
        // The suffix checks below also score keys that exist with null or empty values.
        val normalizedKeys = source.keys().asSequence().map(::parseBotStatusResponseNormalized).toList()
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "trade_plan_status", "tradePlanStatus")) score += 14
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "bot_gate", "botGate")) score += 12
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "bot_reason", "botReason")) score += 12
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "bot_last_action", "botLastAction")) score += 8
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "effective_auto_trade_mode", "effectiveAutoTradeMode")) score += 8
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "bot_input_settings", "botInputSettings")) score += 18

        // Path bonuses stack, so a trade plan inside a signal state gets both 100 and 20.
        val path = parseBotStatusResponseNormalized(node.path)
        if (path.contains("signalstate")) score += 100
        if (path.contains("signalpayload") || path.contains("executionstate") || path.contains("easnapshot") || path.contains("botpayload")) score += 80
        if (path.contains("tradeplan")) score += 20
        if (path.contains("botstatus") || path.contains("botstate")) score += 20
        return score
    }

    /**
     * Matches exact normalised names or suffixes, so "lastbotgate" counts as "botgate".
     */
    private fun parseBotStatusResponseExecutionScoreHasKeyLike(
        normalizedKeys: List<String>,
        vararg names: String,
    ): Boolean {
        val wanted = names.map(::parseBotStatusResponseNormalized)
        return normalizedKeys.any { key -> wanted.any { name -> key == name || key.endsWith(name) } }
    }

    // Gathers every JSON node of a health response, picks the signal, health and section
    // sources from it and builds a BotStatus out of them.
    private fun parseBotStatusResponse(healthResponse: JSONObject): BotStatus {
        // Every object and array in the response is collected once, and all the lookups below
        // choose among these.
        val objects = mutableListOf<JsonNode>()
        val arrays = mutableListOf<JsonArrayNode>()
        parseBotStatusResponseCollectJson(
            source = healthResponse,
            path = "root",
            depth = 0,
            objects = objects,
            arrays = arrays
        )

        // Objects are de-duplicated by path and text together, so identical objects at different
        // paths are both kept.
        val uniqueObjects = objects.distinctBy { "${it.path}:${it.value}" }
        val rankedObjects = uniqueObjects.sortedByDescending { parseBotStatusResponseExecutionScore(it) }
        // Prefers the best-scoring node whose path names a signal container; failing that, the
        // best-scoring node with at least 12 points.
        val signalRoot = uniqueObjects
            .filter { node ->
                val path = parseBotStatusResponseNormalized(node.path)
                listOf("signalstate", "signalpayload", "executionstate", "easnapshot", "botpayload")
                    .any { path.contains(it) }
            }
            .maxByOrNull { parseBotStatusResponseExecutionScore(it) }
            ?: rankedObjects.firstOrNull { parseBotStatusResponseExecutionScore(it) >= 12 }

        val signalObject = signalRoot?.value ?: JSONObject()
        val signalPath = signalRoot?.path.orEmpty()
        // The signal objects are the signal root and every node nested under it, by path prefix.
        val signalObjects = if (signalRoot == null) {
            emptyList()
        } else {
            uniqueObjects.filter { node ->
                node.path == signalPath ||
                    node.path.startsWith("$signalPath.") ||
                    node.path.startsWith("$signalPath[")
            }
        }
        val tradePlanSources = parseBotStatusResponseSectionSources(
            signalObjects,
            uniqueObjects,
            "tradePlan",
            "trade_plan",
            "executionPlan",
            "orderPlan"
        )
        val botStatusSources = parseBotStatusResponseSectionSources(
            signalObjects,
            uniqueObjects,
            "botStatus",
            "bot_status",
            "botState",
            "botPanel"
        )
        val botDecisionSources = parseBotStatusResponseSectionSources(
            signalObjects,
            uniqueObjects,
            "decision",
            "signalDecision"
        )
        val botControlSources = parseBotStatusResponseSectionSources(
            signalObjects,
            uniqueObjects,
            "mobileControl",
            "orderControl",
            "controlState"
        )
        // Bot fields look in status, then decision, then control sections.
        val orderedBotSources = (botStatusSources + botDecisionSources + botControlSources).distinctBy { it.toString() }
        val inputSectionSources = parseBotStatusResponseSectionSources(
            signalObjects,
            uniqueObjects,
            "botInputs",
            "bot_input",
            "inputSettings",
            "inputs"
        )
        // The signal root itself is added last, in case it is not among the collected nodes.
        val signalSources = (signalObjects.map { it.value } + listOf(signalObject))
            .distinctBy { it.toString() }
        val healthPayload = healthResponse.objectCompat("data")
        // Health is the first node whose path ends in health and carries a health-like key, then
        // the health or data containers, then the response itself.
        val healthObject = uniqueObjects
            .firstOrNull { node ->
                val path = parseBotStatusResponseNormalized(node.path)
                path.endsWith("health") &&
                    (node.value.has("state") || node.value.has("latency") || node.value.has("live") || node.value.has("chartSymbol"))
            }
            ?.value
            ?: healthResponse.objectCompat("health")
            ?: healthPayload?.objectCompat("health")
            ?: healthPayload
            ?: healthResponse
        // Response sources run from the response, its data and health through every node by
        // descending score.
        val responseSources = (listOfNotNull(healthResponse, healthPayload, healthObject) + rankedObjects.map { it.value })
            .distinctBy { it.toString() }
        val textSources = (signalSources + responseSources)
            .distinctBy { it.toString() }
        val settingsSources = (inputSectionSources + signalSources + responseSources)
            .distinctBy { it.toString() }

        // An array found under the listed keys counts only if its items look like inputs;
        // otherwise any collected array whose path names inputs is used, else an empty array.
        val botInputSettingsArray = parseBotStatusResponseFirstArray(
            keys = listOf("bot_input_settings", "botInputSettings", "input_settings", "inputSettings", "botInputs", "inputs", "settings", "items"),
            sources = settingsSources
        )
            ?.takeIf(::parseBotStatusResponseIsBotInputArray)
            ?: arrays
                .firstOrNull { node ->
                    val path = parseBotStatusResponseNormalized(node.path)
                    (path.contains("botinput") || path.contains("inputsetting") || path.endsWith("inputs")) &&
                        parseBotStatusResponseIsBotInputArray(node.value)
                }
                ?.value
            ?: JSONArray()

        // Activity logs may stay null, and the payload then has no activity_logs key.
        val activityLogsArray = parseBotStatusResponseFirstArray(
            keys = listOf("activity_logs", "activityLogs", "bot_logs", "botLogs", "logs", "activities", "items"),
            sources = (orderedBotSources + signalSources + responseSources).distinctBy { it.toString() }
        )
            ?.takeIf(::parseBotStatusResponseIsActivityLogArray)
            ?: arrays
                .firstOrNull { node ->
                    val path = parseBotStatusResponseNormalized(node.path)
                    (path.contains("activity") || path.contains("botlog") || path.endsWith("logs")) &&
                        parseBotStatusResponseIsActivityLogArray(node.value)
                }
                ?.value

        // Each setting is copied and given snake_case key, label, value, value_type, editable and
        // locked fields from their camelCase or alternative names; the key defaults to "input".
        val normalizedSettings = JSONArray()
        for (index in 0 until botInputSettingsArray.length()) {
            val setting = botInputSettingsArray.optJSONObject(index) ?: continue
            val normalized = JSONObject(setting.toString())
            if (!normalized.has("key")) {
                normalized.put("key", setting.optString("id", setting.optString("inputKey", setting.optString("name", "input"))))
            }
            if (!normalized.has("label")) {
                normalized.put("label", setting.optString("title", setting.optString("name", normalized.optString("key", "Input"))))
            }
            if (!normalized.has("value") && setting.has("currentValue")) {
                normalized.put("value", setting.opt("currentValue"))
            }
            if (!normalized.has("value_type") && setting.has("valueType")) {
                normalized.put("value_type", setting.opt("valueType"))
            }
            if (!normalized.has("editable") && setting.has("isEditable")) {
                normalized.put("editable", setting.opt("isEditable"))
            }
            if (!normalized.has("locked") && setting.has("isLocked")) {
                normalized.put("locked", setting.opt("isLocked"))
            }
            normalizedSettings.put(normalized)
        }

        // Priority lists give the section sources first and fall back to the signal sources.
        val tradePlanPriority = (tradePlanSources + signalSources).distinctBy { it.toString() }
        val botPriority = (orderedBotSources + signalSources).distinctBy { it.toString() }
        val headerPriority = (signalSources + responseSources).distinctBy { it.toString() }

        val symbol = parseBotStatusResponseTextFrom(
            textSources,
            listOf("symbol", "chart_symbol", "chartSymbol", "confirmed_symbol", "confirmedSymbol"),
            headerPriority
        )
        val timeframe = parseBotStatusResponseTextFrom(
            textSources,
            listOf("timeframe", "chart_timeframe", "chartTimeframe", "confirmed_timeframe", "confirmedTimeframe"),
            headerPriority
        )
        val spreadDisplay = parseBotStatusResponseTextFrom(
            textSources,
            listOf("spread_display", "spreadDisplay", "spread"),
            headerPriority,
            "--"
        )
        // Health state is read only from the health object, with an empty default.
        val healthState = parseBotStatusResponseTextFrom(textSources, listOf("state", "bridge_state", "bridgeState"), listOf(healthObject), "")
        // Staleness comes from the first signal present: is_stale, stale, live, state words, the
        // signal's own live flag, and finally whether any signal root was found.
        val apiSaysStale = when {
            healthObject.has("is_stale") -> healthObject.booleanCompat("is_stale", true)
            healthObject.has("stale") -> healthObject.booleanCompat("stale", true)
            healthObject.has("live") -> !healthObject.booleanCompat("live", false)
            healthState.isNotBlank() -> {
                healthState.equals("waiting", true) ||
                    healthState.equals("stale", true) ||
                    healthState.equals("offline", true)
            }
            signalObject.has("live") -> !signalObject.booleanCompat("live", false)
            signalRoot == null -> true
            else -> false
        }
        // Without a signal root the status is always stale, whatever the API says.
        val isStale = signalRoot == null || apiSaysStale
        // Live needs a signal root; then a live, connected or online flag in the signal sources,
        // the health live flag, or a non-stale, non-waiting state.
        val isLive = when {
            signalRoot == null -> false
            parseBotStatusResponseBoolFrom(textSources, listOf("live", "connected", "online"), signalSources, !isStale) -> true
            healthObject.has("live") -> healthObject.booleanCompat("live", !isStale)
            !isStale && !healthState.equals("waiting", true) -> true
            else -> false
        }
        val rawUpdatedAt = parseBotStatusResponseTextFrom(
            textSources,
            listOf("updated_at", "updatedAt", "bridge_updated_at", "bridgeUpdatedAt", "server_time", "serverTime"),
            headerPriority,
            ""
        )
        // Picks the first HH:MM in the update text, so "updated 12:34:56" gives "12:34"; no match
        // gives "---".
        val lastSync = Regex("\\b(\\d{2}:\\d{2})(?::\\d{2})?\\b")
            .find(rawUpdatedAt)
            ?.groupValues
            ?.getOrNull(1)
            ?: "---"
        val configuredAutoTradeMode = parseBotStatusResponseTextFrom(
            textSources,
            listOf(
                "configured_auto_trade_mode",
                "configuredAutoTradeMode",
                "input_auto_trade_mode",
                "inputAutoTradeMode",
                "auto_trade_mode",
                "autoTradeMode",
                "auto_trade",
                "autoTrade"
            ),
            botPriority
        ).normalizedTradeMode()
        // The effective mode falls back to the configured mode when none of its keys are found.
        val autoTradeMode = parseBotStatusResponseTextFrom(
            textSources,
            listOf(
                "effective_auto_trade_mode",
                "effectiveAutoTradeMode",
                "mobile_auto_trade_mode",
                "mobileAutoTradeMode",
                "bot_auto_trade",
                "botAutoTrade",
                "auto_trade_mode",
                "autoTradeMode",
                "auto_trade",
                "autoTrade",
                "mode"
            ),
            botPriority,
            configuredAutoTradeMode
        ).normalizedTradeMode()
        // The order trigger defaults to on when the effective mode is ON or WATCH.
        val orderTriggerEnabled = parseBotStatusResponseBoolFrom(
            textSources,
            listOf(
                "mobile_order_trigger_enabled",
                "mobileOrderTriggerEnabled",
                "order_trigger_enabled",
                "orderTriggerEnabled"
            ),
            botPriority,
            autoTradeMode == "ON" || autoTradeMode == "WATCH"
        )
        // Digits default to 2 for gold symbols and 5 otherwise, and are clamped to 2..10.
        val digits = parseBotStatusResponseIntFrom(
            textSources,
            listOf("digits"),
            headerPriority,
            if (symbol.contains("GOLD", ignoreCase = true) || symbol.contains("XAU", ignoreCase = true)) 2 else 5
        ).coerceIn(2, 10)
        val accountMode = parseBotStatusResponseTextFrom(
            textSources,
            listOf("account_mode", "accountMode", "account_trade_mode", "accountTradeMode", "access_mode", "accessMode"),
            headerPriority
        )
        val currency = parseBotStatusResponseTextFrom(
            textSources,
            listOf("account_currency", "accountCurrency", "currency"),
            headerPriority,
            "USD"
        )
        // Generic status, state, decision and signal keys are only read from trade plan sections,
        // so a health state is not taken for a plan status.
        val explicitTradeStatus = parseBotStatusResponseTextFrom(
            textSources,
            listOf("trade_plan_status", "tradePlanStatus", "plan_status", "planStatus"),
            tradePlanPriority,
            ""
        ).ifBlank { parseBotStatusResponseTextFrom(textSources, listOf("status", "state", "decision", "signal"), tradePlanSources, "") }
            .ifBlank { "---" }

        // The snake_case payload is what BotStatus.fromJson reads; max_spread falls back to the
        // max_spread input, and target and arm_at to the target and return_lock inputs.
        val remoteStatusPayload = JSONObject()
            .put(
                "bot_name",
                parseBotStatusResponseTextFrom(
                    textSources,
                    listOf("bot_name", "botName", "ea_name", "eaName", "expert_name", "expertName"),
                    headerPriority,
                    "NORTHWIND AUTO EA"
                )
            )
            .put("ea_version", parseBotStatusResponseTextFrom(textSources, listOf("ea_version", "eaVersion", "bot_version", "botVersion"), headerPriority))
            .put("strategy_name", parseBotStatusResponseTextFrom(textSources, listOf("strategy_name", "strategyName", "strategy", "strategy_mode", "strategyMode"), headerPriority))
            .put("symbol", symbol)
            .put("timeframe", timeframe)
            .put("spread_display", spreadDisplay)
            .put(
                "max_spread",
                parseBotStatusResponseIntFrom(
                    textSources,
                    listOf("max_spread", "maxSpread", "max_spread_points", "maxSpreadPoints"),
                    headerPriority,
                    parseBotStatusResponseInputNumber(normalizedSettings, "max_spread").toInt()
                ).coerceAtLeast(0)
            )
            .put("latency_ms", parseBotStatusResponseIntFrom(textSources, listOf("latency_ms", "latencyMs", "latency"), headerPriority))
            .put("digits", digits)
            .put("live", isLive)
            .put("market_price", parseBotStatusResponseNumberFrom(textSources, listOf("market_price", "marketPrice", "bid", "close_price", "closePrice", "price"), headerPriority))
            .put("trade_plan_status", explicitTradeStatus)
            .put("trade_plan_entry", parseBotStatusResponseTextFrom(textSources, listOf("trade_plan_entry", "tradePlanEntry", "entry", "entry_price", "entryPrice"), tradePlanPriority))
            .put("trade_plan_sl", parseBotStatusResponseTextFrom(textSources, listOf("trade_plan_sl", "tradePlanSl", "tradePlanSL", "sl", "stop_loss", "stopLoss"), tradePlanPriority))
            .put("trade_plan_tp", parseBotStatusResponseTextFrom(textSources, listOf("trade_plan_tp", "tradePlanTp", "tradePlanTP", "tp", "take_profit", "takeProfit"), tradePlanPriority))
            .put(
                "trade_plan_arrow",
                parseBotStatusResponseTextFrom(
                    textSources,
                    listOf("trade_plan_signal", "tradePlanSignal", "signal_time", "signalTime", "trade_plan_arrow", "tradePlanArrow", "arrow"),
                    tradePlanPriority
                )
            )
            .put("trade_plan_sure_profit", parseBotStatusResponseTextFrom(textSources, listOf("trade_plan_sure_profit", "tradePlanSureProfit", "sure_profit", "sureProfit"), tradePlanPriority))
            .put("trade_plan_target", parseBotStatusResponseNumberFrom(textSources, listOf("trade_plan_target", "tradePlanTarget", "target"), tradePlanPriority, parseBotStatusResponseInputNumber(normalizedSettings, "target")))
            .put("arm_at", parseBotStatusResponseNumberFrom(textSources, listOf("arm_at", "armAt", "return_lock", "returnLock"), tradePlanPriority, parseBotStatusResponseInputNumber(normalizedSettings, "return_lock")))
            .put("bot_auto_trade", autoTradeMode)
            .put("configured_auto_trade_mode", configuredAutoTradeMode)
            .put("effective_auto_trade_mode", autoTradeMode)
            .put(
                "mobile_auto_trade_mode",
                parseBotStatusResponseTextFrom(
                    textSources,
                    listOf("mobile_auto_trade_mode", "mobileAutoTradeMode"),
                    botPriority,
                    autoTradeMode
                )
            )
            .put("bot_gate", parseBotStatusResponseTextFrom(textSources, listOf("bot_gate", "botGate", "gate", "gate_status", "gateStatus"), botPriority))
            .put("bot_reason", parseBotStatusResponseTextFrom(textSources, listOf("bot_reason", "botReason", "reason", "decision_reason", "decisionReason"), botPriority))
            .put("bot_last_action", parseBotStatusResponseTextFrom(textSources, listOf("bot_last_action", "botLastAction", "last_action", "lastAction", "last"), botPriority))
            .put("trade_action", parseBotStatusResponseTextFrom(textSources, listOf("trade_action", "tradeAction", "action", "last_action", "lastAction"), botPriority, "WAIT"))
            .put("mobile_order_trigger_enabled", orderTriggerEnabled)
            .put(
                "mobile_order_control_status",
                parseBotStatusResponseTextFrom(
                    textSources,
                    listOf("mobile_order_control_status", "mobileOrderControlStatus", "control_status", "controlStatus"),
                    botPriority,
                    autoTradeMode
                )
            )
            .put(
                "mobile_order_control_reason",
                parseBotStatusResponseTextFrom(
                    textSources,
                    listOf("mobile_order_control_reason", "mobileOrderControlReason", "control_reason", "controlReason"),
                    botPriority,
                    "AutoTrade mode confirmed by MT5: $autoTradeMode"
                )
            )
            .put(
                "mobile_command_ack_nonce",
                parseBotStatusResponseNumberFrom(
                    textSources,
                    listOf("mobile_command_ack_nonce", "mobileCommandAckNonce", "command_ack_nonce", "commandAckNonce"),
                    botPriority
                ).toLong()
            )
            .put(
                "mobile_command_status",
                parseBotStatusResponseTextFrom(
                    textSources,
                    listOf("mobile_command_status", "mobileCommandStatus", "command_status", "commandStatus"),
                    botPriority,
                    "IDLE"
                )
            )
            .put(
                "mobile_command_reason",
                parseBotStatusResponseTextFrom(
                    textSources,
                    listOf("mobile_command_reason", "mobileCommandReason", "command_reason", "commandReason"),
                    botPriority,
                    "No pending mobile command"
                )
            )
            .put("api_status", parseBotStatusResponseTextFrom(textSources, listOf("api_status", "apiStatus"), headerPriority, "YES"))
            .put("api_type", parseBotStatusResponseTextFrom(textSources, listOf("api_type", "apiType", "tier", "plan_tier", "planTier", "access"), headerPriority, accountMode))
            .put("account_mode", accountMode)
            .put("account_currency", currency)
            .put("sure_profit_mode", parseBotStatusResponseTextFrom(textSources, listOf("sure_profit_mode", "sureProfitMode"), tradePlanPriority))
            .put("api_synced", lastSync)
            .put("bot_input_settings", normalizedSettings)
            .put("updated_at", rawUpdatedAt)
            .put("is_stale", isStale)

        if (activityLogsArray != null) {
            remoteStatusPayload.put("activity_logs", activityLogsArray)
        }
        // Values not found get the placeholders and defaults given above, so fromJson always
        // receives every key except activity_logs.
        return BotStatus.fromJson(remoteStatusPayload)
    }

    // Helpers that read bot status responses: they gather matching source objects, pick text, numbers,
    // booleans and arrays from them, and detect whether a payload carries explicit EA signal state.
    private fun parseBotStatusResponseSectionSources(
            signalObjects: List<JsonNode>,
            uniqueObjects: List<JsonNode>,
            vararg names: String,
        ): List<JSONObject> {
            // Section names are normalised like paths, so "trade_plan" and "tradePlan" find the
            // same containers.
            val normalizedNames = names.map { parseBotStatusResponseNormalized(it) }
            // After de-duplication by path the nodes are sorted by path length, so shallower
            // sections come first; the sort is stable, so on equal lengths signal-section nodes
            // stay ahead.
            return (
                signalObjects.filter { node ->
                    val path = parseBotStatusResponseNormalized(node.path)
                    normalizedNames.any(path::contains)
                } +
                    uniqueObjects.filter { node ->
                        val path = parseBotStatusResponseNormalized(node.path)
                        normalizedNames.any(path::contains)
                    }
                )
                .distinctBy { it.path }
                .sortedBy { it.path.length }
                .map { it.value }
                .distinctBy { it.toString() }
        }

        /**
         * Looks through each source in turn: exact keys first, then any actual key whose
         * normalised name ends with a normalised requested key of at least 8 characters.
         * "bot_gate" becomes "botgate" (7 characters) and gets no suffix match, while
         * "trade_plan_status" matches "lasttradeplanstatus".
         */
        fun parseBotStatusResponseTextFrom(
            allSources: List<JSONObject>,
            keys: List<String>,
            sources: List<JSONObject> = allSources,
            fallback: String = "---",
        ): String {
            sources.forEach { source ->
                keys.forEach { key ->
                    if (source.has(key) && !source.isNull(key)) {
                        // Numbers, booleans and nested values are returned as their text.
                        val value = source.opt(key)?.toString()?.trim().orEmpty()
                        if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
                            return value
                        }
                    }
                }
                val normalizedKeys = keys.map(::parseBotStatusResponseNormalized).filter { it.length >= 8 }
                if (normalizedKeys.isNotEmpty()) {
                    source.keys().forEach { actualKey ->
                        val normalizedActual = parseBotStatusResponseNormalized(actualKey)
                        if (normalizedKeys.any(normalizedActual::endsWith) && !source.isNull(actualKey)) {
                            val value = source.opt(actualKey)?.toString()?.trim().orEmpty()
                            if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
                                return value
                            }
                        }
                    }
                }
            }
            return fallback
        }

        /**
         * Numeric strings are parsed; a present but non-numeric value is skipped and the search
         * continues.
         */
        fun parseBotStatusResponseNumberFrom(
            allSources: List<JSONObject>,
            keys: List<String>,
            sources: List<JSONObject> = allSources,
            fallback: Double = 0.0,
        ): Double {
            sources.forEach { source ->
                keys.forEach { key ->
                    if (source.has(key) && !source.isNull(key)) {
                        val numeric = when (val raw = source.opt(key)) {
                            is Number -> raw.toDouble()
                            else -> raw?.toString()?.trim()?.toDoubleOrNull()
                        }
                        if (numeric != null && !numeric.isInfinite() && !numeric.isNaN()) {
                            return numeric
                        }
                    }
                }
            }
            return fallback
        }

        /**
         * The double is truncated toward zero, so 12.9 gives 12.
         */
        fun parseBotStatusResponseIntFrom(
            allSources: List<JSONObject>,
            keys: List<String>,
            sources: List<JSONObject> = allSources,
            fallback: Int = 0,
        ): Int = parseBotStatusResponseNumberFrom(allSources, keys, sources, fallback.toDouble()).toInt()

        /**
         * The first present key decides through booleanCompat; unlike the number lookup, an
         * unreadable value does not move on to the next key.
         */
        fun parseBotStatusResponseBoolFrom(
            allSources: List<JSONObject>,
            keys: List<String>,
            sources: List<JSONObject> = allSources,
            fallback: Boolean = false,
        ): Boolean {
            sources.forEach { source ->
                keys.forEach { key ->
                    if (source.has(key) && !source.isNull(key)) {
                        return source.booleanCompat(key, fallback)
                    }
                }
            }
            return fallback
        }

        /**
         * True when any object item has both a key-like and a value-like field; non-object items
         * are ignored.
         */
        fun parseBotStatusResponseIsBotInputArray(array: JSONArray): Boolean {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val hasKey = item.has("key") || item.has("id") || item.has("name") || item.has("inputKey")
                val hasValue = item.has("value") || item.has("currentValue")
                if (hasKey && hasValue) return true
            }
            return false
        }

        /**
         * True when any object item has message, detail or text.
         */
        fun parseBotStatusResponseIsActivityLogArray(array: JSONArray): Boolean {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                if (item.has("message") || item.has("detail") || item.has("text")) {
                    return true
                }
            }
            return false
        }

        /**
         * Sources are tried in order and keys within each source, so source order outranks key
         * order.
         */
        fun parseBotStatusResponseFirstArray(
            keys: List<String>,
            sources: List<JSONObject>,
        ): JSONArray? {
            sources.forEach { source ->
                keys.forEach { key ->
                    source.arrayCompat(key)?.let { return it }
                }
            }
            return null
        }

        /**
         * The match is case-insensitive on key, else id, else name.
         */
        fun parseBotStatusResponseInputNumber(
            normalizedBotInputSettings: JSONArray,
            key: String,
            fallback: Double = 0.0,
        ): Double {
            for (index in 0 until normalizedBotInputSettings.length()) {
                val item = normalizedBotInputSettings.optJSONObject(index) ?: continue
                val itemKey = item.optString("key", item.optString("id", item.optString("name")))
                if (!itemKey.equals(key, ignoreCase = true)) continue
                // The first matching input decides, even if its value is not numeric.
                return item.opt("value")?.toString()?.trim()?.toDoubleOrNull() ?: fallback
            }
            return fallback
        }

        /**
         * Same folding as parseBotStatusResponseNormalized.
         */
        fun containsExplicitEaSignalStateNormalized(value: String): String =
            value.lowercase(Locale.US).replace("_", "").replace("-", "")

        // An object counts as EA state when it names the EA, symbol or timeframe and
        // carries at least two execution keys.
        fun containsExplicitEaSignalStateLooksLikeEaState(
            executionKeys: Set<String>,
            source: JSONObject,
        ): Boolean {
            val keys = buildList {
                source.keys().forEach { add(containsExplicitEaSignalStateNormalized(it)) }
            }
            // Counts execution keys matched by an actual key, exactly or as a suffix; for example
            // keys symbol, botgate and botreason give identity plus two matches, which is enough.
            val executionMatches = executionKeys.count { executionKey ->
                keys.any { it == executionKey || it.endsWith(executionKey) }
            }
            val hasIdentity = keys.any { it == "eaversion" || it == "symbol" || it == "timeframe" }
            return hasIdentity && executionMatches >= 2
        }

    /**
     * Walks the root up to depth 8, including objects decoded from strings and array items, and
     * reports whether any object looks like EA state with identity and at least two execution
     * keys.
     */
    private fun containsExplicitEaSignalState(root: JSONObject): Boolean {
        val explicitContainerNames = setOf(
            "signalstate",
            "signalpayload",
            "executionstate",
            "easnapshot",
            "botpayload",
        )
        val executionKeys = setOf(
            "tradeplanstatus",
            "botgate",
            "botreason",
            "botlastaction",
            "effectiveautotrademode",
            "botautotrade",
            "botinputsettings",
        )

        return containsExplicitEaSignalStateVisit(explicitContainerNames, executionKeys, root, 0)
    }

    // Unwraps HTML-escaped, backslash-escaped or JSON-quoted object payloads, up to four quoting levels.
    private fun containsExplicitEaSignalStateDecodeObject(raw: Any?): JSONObject? {
        if (raw is JSONObject) return raw
        var value = (raw?.toString()?.trim() ?: "")
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("&amp;", "&")
        // Each of the four passes parses braced text or strips one layer of string quoting; other
        // shapes give null.
        for (attempt in 0 until 4) {
            if (value.startsWith("{") && value.endsWith("}")) {
                runCatching { JSONObject(value) }.getOrNull()?.let { return it }
                if (value.contains("\\\"")) {
                    // Unlike decodeBotStatusObject, the unescaped text replaces value before the
                    // retry.
                    value = value.replace("\\\"", "\"").replace("\\\\", "\\")
                    runCatching { JSONObject(value) }.getOrNull()?.let { return it }
                }
                return null
            }
            if (!value.startsWith("\"") || !value.endsWith("\"")) return null
            value = runCatching { JSONArray("[$value]").optString(0) }.getOrDefault(value)
        }
        return null
    }

    // Bridge header identity, matching a bot's source against the current bridge, normalising EA
    // versions and panel decisions, timeframe lengths, and decoding JSON objects and arrays from raw values.
    private fun containsExplicitEaSignalStateVisit(
        explicitContainerNames: Set<String>,
        executionKeys: Set<String>,
        source: JSONObject,
        depth: Int
    ): Boolean {
        // Depth beyond 8 stops the walk with false.
        if (depth > 8) return false
        if (containsExplicitEaSignalStateLooksLikeEaState(executionKeys, source)) return true
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = source.opt(key)
            val normalizedKey = containsExplicitEaSignalStateNormalized(key)
            val objectValue = when (value) {
                is JSONObject -> value
                is String -> containsExplicitEaSignalStateDecodeObject(value)
                else -> null
            }
            // A known signal container holding EA state counts at once, before any deeper search.
            if (normalizedKey in explicitContainerNames &&
                objectValue != null &&
                containsExplicitEaSignalStateLooksLikeEaState(executionKeys, objectValue)
            ) return true
            if (objectValue != null &&
                containsExplicitEaSignalStateVisit(explicitContainerNames, executionKeys, objectValue, depth + 1)
            ) return true
            // Array items that are objects, or strings that decode to objects, are searched as
            // well.
            if (value is JSONArray) {
                for (index in 0 until value.length()) {
                    val item = value.opt(index)
                    val itemObject = when (item) {
                        is JSONObject -> item
                        is String -> containsExplicitEaSignalStateDecodeObject(item)
                        else -> null
                    }
                    if (itemObject != null &&
                        containsExplicitEaSignalStateVisit(explicitContainerNames, executionKeys, itemObject, depth + 1)
                    ) return true
                }
            }
        }
        return false
    }

    /**
     * Parses bridge times into epoch seconds: plain numbers above 10,000,000,000 are taken as
     * milliseconds, so 20,000,000,000 gives 20,000,000; dotted, dashed and ISO local formats are
     * read as UTC; blank, "---" or unparsable text gives 0.
     */
    internal fun parseBridgeEpochSeconds(value: String?): Long {
        val clean = value?.trim().orEmpty()
        if (clean.isBlank() || clean == "---") return 0L
        clean.toLongOrNull()?.let { number ->
            // Values beyond ten billion are millisecond timestamps.
            return if (number > 10_000_000_000L) number / 1000L else number
        }
        val formats = listOf(
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss", Locale.US),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME
        )
        for (format in formats) {
            try {
                return LocalDateTime.parse(clean, format).toEpochSecond(ZoneOffset.UTC)
            } catch (error: DateTimeParseException) {
                // try the next format
            }
        }
        return 0L
    }

    /**
     * Collects the root and its health, data and bridge containers, de-duplicated by text, and
     * takes the first account, symbol, timeframe and EA version from them. The quote time in
     * milliseconds wins over updated_at as the update time.
     */
    private fun currentBridgeHeaderIdentity(root: JSONObject): BotSourceIdentity {
        fun firstText(containers: List<JSONObject>, vararg keys: String): String {
            for (container in containers) {
                for (key in keys) {
                    val text = container.optString(key).trim()
                    if (text.isNotEmpty() && text != "null") return text
                }
            }
            return ""
        }

        fun firstPositiveLong(containers: List<JSONObject>, vararg keys: String): Long {
            for (container in containers) {
                for (key in keys) {
                    if (container.has(key) && !container.isNull(key)) {
                        val number = when (val raw = container.opt(key)) {
                            is Number -> raw.toLong()
                            is String -> raw.trim().toLongOrNull()
                            else -> null
                        }
                        if (number != null && number > 0L) return number
                    }
                }
            }
            return 0L
        }

        // Order matters: root values come first, then nested containers, then the root's health
        // object last.
        val containers = buildList {
            add(root)
            for (key in listOf("health_state", "healthState", "data", "bridge", "payload", "snapshot", "trading")) {
                val nested = root.objectCompat(key)
                if (nested != null) {
                    add(nested)
                    nested.objectCompat("health")?.let { add(it) }
                    nested.objectCompat("data")?.let { data ->
                        add(data)
                        data.objectCompat("health")?.let { add(it) }
                    }
                }
            }
            root.objectCompat("health")?.let { add(it) }
        }.distinctBy { it.toString() }

        val quoteTime = firstPositiveLong(containers, "quote_time_msc", "quoteTimeMsc")
        val updatedAt = firstText(containers, "updated_at", "updatedAt", "bridge_updated_at", "bridgeUpdatedAt")
        return BotSourceIdentity(
            firstPositiveLong(containers, "accountLogin", "account_login"),
            firstText(containers, "symbol", "chartSymbol", "chart_symbol"),
            firstText(containers, "timeframe", "chartTimeframe", "chart_timeframe"),
            firstText(containers, "ea_version", "eaVersion"),
            if (quoteTime > 0L) {
                // Same millisecond rule as parseBridgeEpochSeconds.
                if (quoteTime > 10_000_000_000L) quoteTime / 1000L else quoteTime
            } else {
                parseBridgeEpochSeconds(updatedAt)
            }
        )
    }

    // Bot fields win; blank or "---" values fall back to the bridge header.
    private fun botSourceIdentity(root: JSONObject, bot: BotStatus): BotSourceIdentity {
        val header = currentBridgeHeaderIdentity(root)
        val symbol = bot.symbol.takeUnless { it.isBlank() || it == "---" } ?: header.symbol
        val timeframe = bot.timeframe.takeUnless { it.isBlank() || it == "---" } ?: header.timeframe
        val eaVersion = bot.eaVersion.takeUnless { it.isBlank() || it == "---" } ?: header.eaVersion
        // The bot's own update time wins when it parses to a positive value.
        val updatedAt = parseBridgeEpochSeconds(bot.updatedAt).takeIf { it > 0L } ?: header.updatedAtEpochSeconds
        return BotSourceIdentity(header.accountLogin, symbol, timeframe, eaVersion, updatedAt)
    }

    /**
     * Compares only the fields known on both sides; any mismatch or a candidate more than 30
     * seconds older rejects it. When nothing could be compared the flag decides; otherwise the
     * account must have been compared or at least two fields must agree. Login 5 against login 0
     * with matching EURUSD H1 passes; symbol alone does not.
     */
    private fun sameCurrentBridgeIdentity(
        authority: BotSourceIdentity,
        candidate: BotSourceIdentity,
        allowMissingAuthority: Boolean = false
    ): Boolean {
        val comparisons = mutableListOf<Boolean>()
        if (authority.accountLogin > 0L && candidate.accountLogin > 0L) {
            comparisons += authority.accountLogin == candidate.accountLogin
        }
        if (authority.symbol.isNotBlank() && candidate.symbol.isNotBlank()) {
            comparisons += authority.symbol.equals(candidate.symbol, ignoreCase = true)
        }
        if (authority.timeframe.isNotBlank() && candidate.timeframe.isNotBlank()) {
            comparisons += authority.timeframe.equals(candidate.timeframe, ignoreCase = true)
        }
        if (authority.eaVersion.isNotBlank() && candidate.eaVersion.isNotBlank()) {
            comparisons += authority.eaVersion.equals(candidate.eaVersion, ignoreCase = true)
        }
        if (comparisons.any { !it }) return false
        // A candidate more than 30 seconds older than the authority is stale.
        if (authority.updatedAtEpochSeconds > 0L && candidate.updatedAtEpochSeconds > 0L &&
            candidate.updatedAtEpochSeconds + 30L < authority.updatedAtEpochSeconds
        ) return false
        // With authority at 1000 and candidate at 960, 960 + 30 < 1000, so the candidate was
        // rejected above.
        if (comparisons.isEmpty()) return allowMissingAuthority
        val accountWasCompared = authority.accountLogin > 0L && candidate.accountLogin > 0L
        return accountWasCompared || comparisons.size >= 2
    }

    // Resets the execution fields so the panel waits for a verified MT5 signal state.
    private fun withoutUnverifiedExecutionState(status: BotStatus): BotStatus {
        return status.copy(
            openAllowed = false,
            signal = "WAIT",
            panelDecision = "WAIT",
            signalSource = "BRIDGE.EXAMPLE",
            signalPrice = 0.0,
            signalTime = "---",
            entryZone = "---",
            stopLossText = "---",
            takeProfitText = "---",
            kslLevel = "---",
            kslDecision = "---",
            kslScore = 0.0,
            kslThreshold = 0.0,
            kslTrend = "--",
            stopLoss = 0.0,
            takeProfit = 0.0,
            breakEvenActive = false,
            trailingDistance = 0.0,
            trailingMode = "OFF",
            sixEcDecision = "---",
            sixEcState = "---",
            policyFlag = "---",
            policyOriginal = "---",
            openMode = "---",
            executionMode = "---",
            finalDecision = "---",
            tradeDecision = "WAIT",
            tradeActive = false,
            tradeStatus = "WAITING",
            tradeMessage = "Waiting for the current MT5 signalState",
            signalHistory = emptyList(),
            executionEvents = emptyList(),
            awaitingVerifiedState = true
        )
    }

    /**
     * " v1.2 " gives "1.2"; "null" and "---" give "".
     */
    private fun normalizeEaVersion(value: String): String {
        val clean = value.trim().removePrefix("V").removePrefix("v").trim()
        return clean.takeUnless { it.equals("null", ignoreCase = true) || it == "---" } ?: ""
    }

    /**
     * "buy-signal" gives "BUY", "hard block" gives "BLOCK", "" gives "WAIT", and unknown values
     * keep spaces, so "take profit" gives "TAKE PROFIT".
     */
    private fun normalizePanelDecision(value: String): String {
        val clean = value.trim().uppercase(Locale.US).replace('-', '_').replace(' ', '_')
        return when {
            clean in setOf("BUY", "BUY_SIGNAL", "BUY_CONFIRMED") -> "BUY"
            clean in setOf("SELL", "SELL_SIGNAL", "SELL_CONFIRMED") -> "SELL"
            clean.contains("BLOCK") -> "BLOCK"
            clean in setOf("WAIT", "WAITING", "KSL_EVAL", "NO_SIGNAL", "NONE", "IDLE", "") -> "WAIT"
            else -> clean.replace('_', ' ')
        }
    }

    /**
     * Unknown timeframes count as one minute; MN1 counts as 30 days.
     */
    private fun timeframeSeconds(timeframe: String): Long {
        return when (timeframe.trim().uppercase(Locale.US)) {
            "M1" -> 60L
            "M5" -> 300L
            "M15" -> 900L
            "M30" -> 1800L
            "H1" -> 3600L
            "H4" -> 14400L
            "D1" -> 86400L
            "W1" -> 604800L
            "MN1" -> 2592000L
            else -> 60L
        }
    }

    // Accepts an object, or a string holding one that may be HTML-escaped, backslash-escaped
    // or wrapped in up to four layers of JSON string quoting.
    private fun decodeJsonObject(raw: Any?): JSONObject? {
        if (raw is JSONObject) return raw
        // &amp; is replaced last, so "&amp;quot;" becomes the text "&quot;" rather than a quote
        // character.
        var text = raw?.toString()?.trim().orEmpty()
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("&amp;", "&")
        // Each pass parses braced text or strips one layer of quoting; a fifth layer is not
        // reached.
        repeat(4) {
            if (text.startsWith("{") && text.endsWith("}")) {
                runCatching { JSONObject(text) }.getOrNull()?.let { return it }
                if (text.contains("\\\"")) {
                    text = text.replace("\\\"", "\"").replace("\\\\", "\\")
                    runCatching { JSONObject(text) }.getOrNull()?.let { return it }
                }
                return null
            }
            if (!text.startsWith("\"") || !text.endsWith("\"")) return null
            text = runCatching { JSONArray("[$text]").optString(0) }.getOrDefault(text)
        }
        return null
    }

    // Array counterpart of decodeJsonObject.
    private fun decodeJsonArray(raw: Any?): JSONArray? {
        if (raw is JSONArray) return raw
        var text = raw?.toString()?.trim().orEmpty()
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("&amp;", "&")
        // Same pass structure as decodeJsonObject, with brackets in place of braces.
        repeat(4) {
            if (text.startsWith("[") && text.endsWith("]")) {
                runCatching { JSONArray(text) }.getOrNull()?.let { return it }
                if (text.contains("\\\"")) {
                    text = text.replace("\\\"", "\"").replace("\\\\", "\\")
                    runCatching { JSONArray(text) }.getOrNull()?.let { return it }
                }
                return null
            }
            if (!text.startsWith("\"") || !text.endsWith("\"")) return null
            text = runCatching { JSONArray("[$text]").optString(0) }.getOrDefault(text)
        }
        return null
    }

    /**
     * Collects row-like objects anywhere in the response, in first-found order.
     */
    private fun datasetRows(root: JSONObject?): List<JSONObject> {
        if (root == null) return emptyList()
        val found = LinkedHashMap<String, JSONObject>()
        visitRows(found, root, 0)
        return found.values.toList()
    }

    private fun normalizeRowKey(key: String): String = key.lowercase(Locale.US).replace("_", "").replace("-", "")

    /**
     * A row is any object holding a features, payload, bridge or signal field under any spelling.
     */
    private fun looksLikeRow(value: JSONObject): Boolean {
        val keys = value.keys().asSequence().map(::normalizeRowKey).toSet()
        return keys.any {
            it in setOf("featuresjson", "features", "featurejson", "payloadjson", "bridgepayload", "signalstate", "signalpayload", "executionstate")
        }
    }

    // Walks objects, arrays and JSON text held in strings, collecting row-like objects under a de-duplication key.
    private fun visitRows(collector: MutableMap<String, JSONObject>, raw: Any?, depth: Int = 0) {
        // Depth is capped at 10, and null or JSON null values end the walk.
        if (depth > 10 || raw == null || raw == JSONObject.NULL) return
        when (raw) {
            is JSONObject -> {
                if (looksLikeRow(raw)) {
                    // The key ends with a hash of the full text, so only identical rows collapse,
                    // such as one found both as an object and as decoded text.
                    val key = listOf(
                        raw.optLong("id").toString(),
                        raw.optString("symbol"),
                        raw.optString("timeframe"),
                        raw.optString("created_at", raw.optString("updated_at")),
                        raw.toString().hashCode().toString()
                    ).joinToString("|")
                    collector[key] = raw
                }
                raw.keys().forEach { key ->
                    val nested = raw.opt(key)
                    // String children are decoded both by the recursive call and by the lines
                    // below; the rows found twice land on the same key.
                    visitRows(collector, nested, depth + 1)
                    val nestedString = nested as? String
                    if (nestedString != null) {
                        decodeJsonObject(nestedString)?.let { visitRows(collector, it, depth + 1) }
                        decodeJsonArray(nestedString)?.let { visitRows(collector, it, depth + 1) }
                    }
                }
            }
            is JSONArray -> (0 until raw.length()).forEach { index -> visitRows(collector, raw.opt(index), depth + 1) }
            is String -> {
                decodeJsonObject(raw)?.let { visitRows(collector, it, depth + 1) }
                decodeJsonArray(raw)?.let { visitRows(collector, it, depth + 1) }
            }
        }
    }

    private fun normalizeSignalKey(key: String): String = key.lowercase(Locale.US).replace("_", "").replace("-", "")

    private fun looksLikeSignalState(value: JSONObject): Boolean {
        val keys = value.keys().asSequence().map(::normalizeSignalKey).toSet()
        // At least two of these markers, matched exactly or as suffixes, make an object a signal
        // state.
        val markers = setOf("tradeplanstatus", "tradeplansureprofit", "botgate", "botreason", "botlastaction", "botautotrade", "effectiveautotrademode", "botinputsettings")
        return markers.count { marker -> keys.any { it == marker || it.endsWith(marker) } } >= 2
    }

    /**
     * Named signal containers win, whether held as objects or as JSON text; then the object
     * itself; then its children, depth first up to depth 8.
     */
    private fun findSignalState(value: JSONObject, depth: Int = 0): JSONObject? {
        if (depth > 8) return null
        listOf("signal_state", "signalState", "signal_payload", "signalPayload", "execution_state", "executionState", "ea_snapshot", "eaSnapshot", "bot_payload", "botPayload")
            .forEach { key ->
                value.objectCompat(key)?.let { return it }
                decodeJsonObject(value.opt(key))?.let { return it }
            }
        if (looksLikeSignalState(value)) return value
        value.keys().forEach { key ->
            val child = when (val raw = value.opt(key)) {
                is JSONObject -> raw
                is String -> decodeJsonObject(raw)
                else -> null
            }
            child?.let { findSignalState(it, depth + 1)?.let { signal -> return signal } }
        }
        return null
    }

    /**
     * The first candidate among the feature and payload fields, then the row itself, that holds a
     * signal state supplies the features; health comes from the features or the row, else an empty
     * object.
     */
    private fun datasetSignalPayload(row: JSONObject): DatasetSignalPayload? {
        val candidates = buildList {
            listOf("features_json", "features", "feature_json", "payload_json", "payload", "bridge_payload", "bridgePayload", "snapshot")
                .forEach { key -> (row.objectCompat(key) ?: decodeJsonObject(row.opt(key)))?.let { add(it) } }
            add(row)
        }
        val features = candidates.firstOrNull { findSignalState(it) != null } ?: return null
        val signalState = findSignalState(features) ?: return null
        val health = features.objectCompat("health")
            ?: features.objectCompat("health_state")
            ?: features.objectCompat("healthState")
            ?: row.objectCompat("health")
            ?: JSONObject()
        return DatasetSignalPayload(features, signalState, health)
    }

    /**
     * Returns the nested health state under either spelling, or the object itself.
     */
    private fun healthEnvelope(json: JSONObject): JSONObject =
        json.objectCompat("health_state") ?: json.objectCompat("healthState") ?: json

    /**
     * Health is looked up in the envelope, its data, then the response, with an empty object when
     * none is found.
     */
    private fun healthData(json: JSONObject): JSONObject {
        val envelope = healthEnvelope(json)
        return envelope.objectCompat("health") ?: envelope.objectCompat("data")?.objectCompat("health") ?: json.objectCompat("health") ?: JSONObject()
    }

    /**
     * A fresh cached health reply is returned as a copy; otherwise health is fetched and stored
     * with the caller's time. A failure gives null and leaves the cache as it was.
     */
    private suspend fun cachedExactBotRoot(now: Long): JSONObject? {
        cachedExactBotResponse
            ?.takeIf { now - cachedExactBotResponseAt < ApiConfig.EXACT_BOT_SNAPSHOT_CACHE_MS }
            ?.let { return JSONObject(it.toString()) }

        return runCatching { request(cacheBust("api/trading/health")) }
            .onSuccess {
                cachedExactBotResponse = JSONObject(it.toString())
                cachedExactBotResponseAt = now
            }
            .getOrNull()
    }

    /**
     * Same caching rule as cachedExactBotRoot, for the audit journal.
     */
    private suspend fun cachedAuditRoot(now: Long): JSONObject? {
        cachedAuditResponse
            ?.takeIf { now - cachedAuditResponseAt < ApiConfig.AUDIT_SNAPSHOT_CACHE_MS }
            ?.let { return JSONObject(it.toString()) }

        return runCatching { request(cacheBust("api/trading/journal?mode=audit")) }
            .onSuccess {
                cachedAuditResponse = JSONObject(it.toString())
                cachedAuditResponseAt = now
            }
            .getOrNull()
    }

    private suspend fun cachedDatasetRoot(now: Long, symbol: String, timeframe: String): JSONObject? {
        // The identity upper-cases both parts, so "eurusd"/"h1" and "EURUSD"/"H1" share one cache
        // entry.
        val identity = symbol.trim().uppercase(Locale.US) + "|" + timeframe.trim().uppercase(Locale.US)
        // A fresh cached response for the same symbol/timeframe is returned as a copy.
        cachedDatasetResponse
            ?.takeIf { identity == cachedDatasetIdentity && now - cachedDatasetResponseAt < DATASET_CACHE_MS }
            ?.let { return JSONObject(it.toString()) }
        // The blank check follows the cache lookup, so blank input could only be served from an
        // entry cached under the same identity.
        if (symbol.isBlank() || timeframe.isBlank()) return null

        // True when some row matches the requested symbol and timeframe; blank row values count as a match.
        fun containsRequestedIdentity(root: JSONObject): Boolean = datasetRows(root).any { row ->
            val payload = datasetSignalPayload(row)
            val rowSymbol = row.optString("symbol").trim()
                .ifBlank { payload?.signalState?.optString("symbol")?.trim() ?: "" }
            val rowTimeframe = row.optString("timeframe").trim()
                .ifBlank { payload?.signalState?.optString("timeframe")?.trim() ?: "" }
            (rowSymbol.isBlank() || rowSymbol.equals(symbol, true)) &&
                (rowTimeframe.isBlank() || rowTimeframe.equals(timeframe, true))
        }

        // Try the symbol-specific dataset first, then fall back to the wider unfiltered dataset.
        val root = runCatching {
            // The filtered query is kept only when some row fits the identity; the wider fallback
            // query is kept without that check.
            request(cacheBust(ChartRoutes.mlDataset(DATASET_WINDOW, symbol, timeframe)))
        }.getOrNull()?.takeIf { containsRequestedIdentity(it) }
            ?: runCatching {
                request(cacheBust(ChartRoutes.mlDataset(DATASET_FALLBACK_WINDOW)))
            }.getOrNull()
        // Only a successful reply replaces the cache; on failure the old entry stays and null is
        // returned.
        if (root != null) {
            cachedDatasetResponse = JSONObject(root.toString())
            cachedDatasetResponseAt = now
            cachedDatasetIdentity = identity
        }
        return root
    }

    /**
     * Finds the rows under several key names, sorts them newest first by id and then by server
     * time, and returns the first row whose account, symbol, timeframe and EA version do not
     * contradict the bridge identity.
     */
    private fun parseAuditSnapshot(root: JSONObject?, authority: BotSourceIdentity): AuditSnapshot? {
        val data = root?.objectCompat("data")
        val array = root?.arrayCompat("items")
            ?: root?.arrayCompat("data")
            ?: root?.arrayCompat("rows")
            ?: root?.arrayCompat("records")
            ?: root?.arrayCompat("results")
            ?: data?.arrayCompat("items")
            ?: data?.arrayCompat("rows")
            ?: data?.arrayCompat("records")
            ?: data?.arrayCompat("results")
            ?: return null
        for (item in (0 until array.length())
            .mapNotNull { index -> array.optJSONObject(index) }
            .sortedWith(
                compareByDescending<JSONObject> { obj -> obj.optLong("id", 0L) }
                    .thenByDescending { obj -> parseBridgeEpochSeconds(obj.optString("server_datetime", obj.optString("created_at"))) }
            )) {
            val rowLogin = item.optLong("account_login", 0L)
            val rowSymbol = item.optString("symbol").trim()
            val rowTimeframe = item.optString("timeframe").trim().uppercase(Locale.US)
            val createdAt = item.optString("server_datetime", item.optString("created_at"))
            val createdAtEpochSeconds = parseBridgeEpochSeconds(createdAt)
            // Each filter skips a row only when both sides are known and differ.
            if (authority.accountLogin > 0L && rowLogin > 0L && authority.accountLogin != rowLogin) continue
            if (authority.symbol.isNotBlank() && rowSymbol.isNotBlank() && !authority.symbol.equals(rowSymbol, true)) continue
            if (authority.timeframe.isNotBlank() && rowTimeframe.isNotBlank() && !authority.timeframe.equals(rowTimeframe, true)) continue
            val eaVersion = normalizeEaVersion(item.optString("ea_version"))
            if (authority.eaVersion.isNotBlank() &&
                eaVersion.isNotBlank() &&
                !normalizeEaVersion(authority.eaVersion).equals(eaVersion, true)
            ) continue
            return AuditSnapshot(
                accountLogin = rowLogin,
                eaVersion = eaVersion,
                symbol = rowSymbol,
                timeframe = rowTimeframe,
                spreadPoints = item.optInt("spread_points", 0).coerceAtLeast(0),
                gate = item.optString("gate_state", item.optString("bot_gate", item.optString("gate"))).trim(),
                decision = normalizePanelDecision(item.optString("decision_state", item.optString("trade_plan_status", item.optString("instruction", "WAIT")))),
                reason = item.optString("reason", item.optString("bot_reason", item.optString("decision_reason"))).trim(),
                lastAction = item.optString("last_action", item.optString("bot_last_action", item.optString("action"))).trim(),
                entry = item.optDouble("entry_price", 0.0),
                stopLoss = item.optDouble("stop_loss", 0.0),
                takeProfit = item.optDouble("take_profit", 0.0),
                serverTime = createdAt,
                serverEpochSeconds = createdAtEpochSeconds
            )
        }
        return null
    }

    /**
     * Reads the KSL status from the chart reply or its data; when absent an empty KslPanelState is
     * returned.
     */
    private fun parseKslPanelState(root: JSONObject?): KslPanelState {
        val kslJson = root?.objectCompat("ksl_status")
            ?: root?.objectCompat("data")?.objectCompat("ksl_status")
            ?: return KslPanelState()
        val activeScript = kslJson.objectCompat("activeScript")
            ?: kslJson.objectCompat("active_script")
            ?: JSONObject()
        val evaluation = kslJson.objectCompat("evaluation") ?: JSONObject()
        val instruction = normalizePanelDecision(
            evaluation.optString("signal", evaluation.optString("signalState", "WAIT"))
        )
        val evaluationState = evaluation.optString("signalState", evaluation.optString("signal_state"))
        // "BUY_SIGNAL" gives "BUY", "WAITING" gives "WAIT", other states keep their text with
        // spaces, e.g. "STOP_HIT" gives "STOP HIT"; without a state the normalised signal is used.
        val decisionState = when {
            evaluationState.equals("BUY_SIGNAL", ignoreCase = true) -> "BUY"
            evaluationState.equals("SELL_SIGNAL", ignoreCase = true) -> "SELL"
            evaluationState.equals("WAITING", ignoreCase = true) -> "WAIT"
            evaluationState.isNotBlank() -> evaluationState.replace('_', ' ').uppercase(Locale.US)
            else -> instruction
        }
        return KslPanelState(
            strategyName = activeScript.optString("name", activeScript.optString("strategy_name", activeScript.optString("title"))).trim(),
            status = decisionState,
            signal = instruction,
            reason = kslJson.optString("signalReason", evaluation.optString("waitingReason", evaluation.optString("waiting_reason"))).trim(),
            entry = evaluation.optDouble("entryPrice", evaluation.optDouble("entry_price", 0.0)),
            stopLoss = evaluation.optDouble("stopPrice", evaluation.optDouble("stop_price", 0.0)),
            takeProfit = evaluation.optDouble("targetPrice", evaluation.optDouble("target_price", 0.0)),
            evaluatedAt = evaluation.optLong("evaluatedAt", evaluation.optLong("evaluated_at", 0L))
        )
    }

    class EndpointUnavailableException(path: String) : RuntimeException("${'$'}path endpoint is unavailable on this deployed service.")

    /**
     * DATASET_CACHE_MS keeps a dataset reply for 4 seconds; the two window sizes are the first
     * argument to ChartRoutes.mlDataset for the filtered query and for the wider fallback query.
     */
    private companion object {
        const val DATASET_CACHE_MS = 4000L

        const val DATASET_WINDOW = 24

        const val DATASET_FALLBACK_WINDOW = 120
    }

    // Dataset panel and dataset configuration parsing, which picks the newest matching
    // dataset row for a bot source.
    private fun parseDatasetPanelState(
        root: JSONObject?,
        authority: BotSourceIdentity,
        audit: AuditSnapshot?,
        chart: ChartSnapshot? = null
    ): DatasetPanelState? {
        // Rows are tried newest first, by id and then by created_at.
        val rows = datasetRows(root)
            .sortedWith(
                compareByDescending<JSONObject> { it.optLong("id", 0L) }
                    .thenByDescending { parseBridgeEpochSeconds(it.optString("created_at")) }
            )
        val latestChartBarEpochSeconds = chart?.bars?.lastOrNull()?.time ?: 0L
        // Maximum row age is the timeframe plus 120 seconds, at least 120 and at most a day: M1
        // gives 180, H1 gives 3720, D1 gives 86400.
        val maxAllowedAgeSeconds = max(120L, min(timeframeSeconds(authority.timeframe) + 120L, 24L * 60L * 60L))
        for (row in rows) {
            val rowSymbol = row.optString("symbol").trim()
            val rowTimeframe = row.optString("timeframe").trim().uppercase(Locale.US)
            if (authority.symbol.isNotBlank() && rowSymbol.isNotBlank() && !authority.symbol.equals(rowSymbol, ignoreCase = true)) {
                continue
            }
            if (authority.timeframe.isNotBlank() && rowTimeframe.isNotBlank() && !authority.timeframe.equals(rowTimeframe, ignoreCase = true)) {
                continue
            }
            val payload = datasetSignalPayload(row) ?: continue
            val features = payload.features
            val signalState = payload.signalState
            val health = payload.health
            // The row's signal state is parsed the same way as a live health reply, with row
            // fields standing in for the header.
            val status = parseBotStatusResponse(
                JSONObject()
                    .put("signal_state", signalState)
                    .put("health", health)
                    .put("symbol", rowSymbol)
                    .put("timeframe", rowTimeframe)
                    .put("bid", row.optDouble("bid", 0.0))
                    .put("ask", row.optDouble("ask", 0.0))
                    .put("spread", row.optInt("spread", 0))
                    .put("updated_at", row.optString("created_at"))
            )
            // The parsed status may name a different symbol or timeframe than the row columns; it
            // is checked against the identity again.
            if (authority.symbol.isNotBlank() && status.symbol.isNotBlank() && status.symbol != "---" &&
                !authority.symbol.equals(status.symbol, ignoreCase = true)
            ) {
                continue
            }
            if (authority.timeframe.isNotBlank() && status.timeframe.isNotBlank() && status.timeframe != "---" &&
                !authority.timeframe.equals(status.timeframe, ignoreCase = true)
            ) {
                continue
            }
            val datasetEaVersion = normalizeEaVersion(status.eaVersion)
            // The expected EA version comes from the bridge, else from the audit row; once one is
            // known, rows without a version are rejected.
            val expectedEaVersion = normalizeEaVersion(authority.eaVersion.ifBlank { audit?.eaVersion.orEmpty() })
            if (expectedEaVersion.isNotBlank() &&
                (datasetEaVersion.isBlank() || !expectedEaVersion.equals(datasetEaVersion, ignoreCase = true))
            ) {
                continue
            }
            // Account login is read from the signal state, then health, then features.
            val accountLogin = signalState.optLong(
                "account_login",
                signalState.optLong("accountLogin", 0L)
            ).takeIf { it > 0L }
                ?: health.optLong("account_login", health.optLong("accountLogin", 0L)).takeIf { it > 0L }
                ?: features.optLong("account_login", features.optLong("accountLogin", 0L)).takeIf { it > 0L }
                ?: 0L
            if (accountLogin > 0L && authority.accountLogin > 0L && accountLogin != authority.accountLogin) {
                continue
            }
            if (accountLogin > 0L && audit != null && audit.accountLogin > 0L && accountLogin != audit.accountLogin) {
                continue
            }
            val createdAtEpochSeconds = parseBridgeEpochSeconds(row.optString("created_at"))
            // Age is measured against the newer of the bridge time and the audit time.
            val referenceEpochSeconds = max(
                authority.updatedAtEpochSeconds,
                audit?.serverEpochSeconds ?: 0L
            )
            // For H1 with reference 10000 and creation 6000, 6000 + 3720 < 10000, so the row is
            // too old.
            if (referenceEpochSeconds > 0L && createdAtEpochSeconds > 0L &&
                createdAtEpochSeconds + maxAllowedAgeSeconds < referenceEpochSeconds
            ) {
                continue
            }
            // bar_time is parsed as text first, then read as a number.
            val rowBarTime = parseBridgeEpochSeconds(row.optString("bar_time"))
                .takeIf { it > 0L }
                ?: row.optLong("bar_time", 0L)
            val timeframeDurationSeconds = timeframeSeconds(authority.timeframe.ifBlank { rowTimeframe })
            // For M5 with bar 1000 and latest chart bar 1400, 1000 + 300 < 1400, so the row lags
            // the chart.
            if (latestChartBarEpochSeconds > 0L && rowBarTime > 0L &&
                rowBarTime + timeframeDurationSeconds < latestChartBarEpochSeconds
            ) {
                continue
            }
            // The returned state carries the parsed status with the row's id, creation time and
            // bar time.
            return DatasetPanelState(
                status,
                row.optLong("id", 0L),
                createdAtEpochSeconds,
                rowBarTime
            )
        }
        return null
    }

    private fun parseDatasetConfigurationState(
        root: JSONObject?,
        authority: BotSourceIdentity,
        currentEaVersion: String
    ): BotStatus? {
        // Returns the first row, newest first, that fits the identity and EA version and carries
        // configuration: inputs, a target, an arm level or a spread limit.
        return datasetRows(root)
            .sortedWith(
                compareByDescending<JSONObject> { it.optLong("id", 0L) }
                    .thenByDescending { parseBridgeEpochSeconds(it.optString("created_at")) }
            )
            .firstNotNullOfOrNull { row ->
                val rowSymbol = row.optString("symbol").trim()
                val rowTimeframe = row.optString("timeframe").trim().uppercase(Locale.US)
                if (authority.symbol.isNotBlank() && rowSymbol.isNotBlank() && !authority.symbol.equals(rowSymbol, ignoreCase = true)) {
                    return@firstNotNullOfOrNull null
                }
                if (authority.timeframe.isNotBlank() && rowTimeframe.isNotBlank() &&
                    !authority.timeframe.equals(rowTimeframe, ignoreCase = true)
                ) {
                    return@firstNotNullOfOrNull null
                }
                val payload = datasetSignalPayload(row) ?: return@firstNotNullOfOrNull null
                val signalState = payload.signalState
                val health = payload.health
                val status = parseBotStatusResponse(
                    JSONObject()
                        .put("signal_state", signalState)
                        .put("health", health)
                        .put("symbol", rowSymbol)
                        .put("timeframe", rowTimeframe)
                        .put("updated_at", row.optString("created_at"))
                )
                val datasetEaVersion = normalizeEaVersion(status.eaVersion)
                // Once a current EA version is known, a row with a blank or different version is
                // skipped.
                when {
                    currentEaVersion.isNotBlank() && datasetEaVersion.isBlank() -> null
                    currentEaVersion.isNotBlank() && !currentEaVersion.equals(datasetEaVersion, ignoreCase = true) -> null
                    status.inputSettings.isEmpty() && !(status.tradePlanTarget > 0.0) &&
                        !(status.armAt > 0.0) && status.maxSpreadPoints <= 0 -> null
                    else -> status
                }
            }
    }

    // Builds the current BotStatus by merging live health data, chart quote data, the base status,
    // configuration and an audit snapshot, choosing the first usable value for each field.
    private fun currentBotStatus(
        liveRoot: JSONObject,
        chartRoot: JSONObject?,
        base: BotStatus,
        exactDataset: Boolean,
        configuration: BotStatus?,
        authority: BotSourceIdentity,
        audit: AuditSnapshot?,
        ksl: KslPanelState
    ): BotStatus {
        // Health and envelope come from the live reply, and the quote from the chart reply or its
        // data.
        val health = healthData(liveRoot)
        val envelope = healthEnvelope(liveRoot)
        val quote = chartRoot?.let { root ->
            root.objectCompat("quote")
                ?: root.objectCompat("data")?.objectCompat("quote")
        }
        // A missing connected flag counts as connected, and is_stale defaults to whether the state
        // is "stale".
        val connected = envelope.booleanCompat("connected", true)
        val stale = health.booleanCompat(
            "is_stale",
            health.optString("state", "waiting").equals("stale", ignoreCase = true),
        )
        // Trading is ready only when connected, not stale, and the bridge names both symbol and
        // timeframe; this also decides digitsVerified, isStale and mt5SyncStatus.
        val tradingReady = connected && !stale &&
            authority.symbol.isNotBlank() && authority.timeframe.isNotBlank()

        // The bridge symbol wins, then the quote, the audit row and the base status.
        val symbol = authority.symbol.ifBlank {
            quote?.optString("symbol")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: audit?.symbol?.takeIf { it.isNotBlank() }
                ?: base.symbol.takeIf { it != "---" }
                .orEmpty()
        }
        val timeframe = authority.timeframe.ifBlank {
            audit?.timeframe?.takeIf { it.isNotBlank() }
                ?: base.timeframe.takeIf { it != "---" }
                .orEmpty()
        }
        // Digits come from the quote, else the base, and are clamped to 2..10.
        val digits = quote?.optInt("digits", base.digits)
            ?.coerceIn(2, 10)
            ?: base.digits.coerceIn(2, 10)
        // Current spread: quote points, audit points, then the number before "/" in the base
        // display, so "12/30" gives 12.
        val currentSpread = quote
            ?.optInt("spread_points", 0)
            ?.takeIf { it > 0 }
            ?: audit?.spreadPoints?.takeIf { it > 0 }
            ?: base.spreadDisplay.substringBefore('/').trim()
                .toIntOrNull()
                ?: 0
        val maxSpread = quote?.optInt("max_spread_points", 0)?.takeIf { it > 0 }
            ?: configuration?.maxSpreadPoints?.takeIf { it > 0 }
            ?: base.maxSpreadPoints?.takeIf { it > 0 }
            ?: 0
        // Both values give "12/30", only the current gives "12", and neither gives "--".
        val currentSpreadDisplay = when {
            currentSpread > 0 && maxSpread > 0 -> "$currentSpread/$maxSpread"
            currentSpread > 0 -> currentSpread.toString()
            else -> "--"
        }

        val liveMode = health.optString("confirmed_auto_trade_mode").normalizedTradeMode()
        val requestedMode = health.optString(
            "requested_mobile_auto_trade_mode",
            health.optString("requested_auto_trade_mode"),
        ).normalizedTradeMode()
        val datasetMode = base.effectiveAutoTradeMode.normalizedTradeMode()
        // The effective mode is the first of dataset, live and requested modes that is ON, OFF or
        // WATCH, else "---".
        val publishedEffectiveMode = listOf(datasetMode, liveMode, requestedMode)
            .firstOrNull { it in setOf("ON", "OFF", "WATCH") }
            ?: "---"
        val configuredMode = listOf(
            base.configuredAutoTradeMode.normalizedTradeMode(),
            configuration?.configuredAutoTradeMode.orEmpty().normalizedTradeMode(),
            publishedEffectiveMode,
        ).firstOrNull { it in setOf("ON", "OFF", "WATCH") }
            ?: publishedEffectiveMode

        // Plan fields prefer the base status and fall back to the audit row, with prices formatted
        // at the symbol's digits.
        val confirmedPlanStatus = base.tradePlanStatus.takeIf(::currentBotStatusUseful)
            ?: audit?.decision?.takeIf(::currentBotStatusUseful)
            ?: "---"
        val confirmedPlanEntry = base.tradePlanEntry.takeIf(::currentBotStatusUseful)
            ?: audit?.let { currentBotStatusAuditPrice(digits, it.entry) }
            ?: "--"
        val confirmedPlanSl = base.tradePlanSL.takeIf(::currentBotStatusUseful)
            ?: audit?.let { currentBotStatusAuditPrice(digits, it.stopLoss) }
            ?: "--"
        val confirmedPlanTp = base.tradePlanTP.takeIf(::currentBotStatusUseful)
            ?: audit?.let { currentBotStatusAuditPrice(digits, it.takeProfit) }
            ?: "--"
        val confirmedBotGate = base.botGate.takeIf(::currentBotStatusUseful)
            ?: audit?.gate?.takeIf(::currentBotStatusUseful)
            ?: "---"
        val confirmedBotReason = base.botReason.takeIf(::currentBotStatusUseful)
            ?: audit?.reason?.takeIf(::currentBotStatusUseful)
            ?: "---"
        val confirmedLastAction = base.botLastAction.takeIf(::currentBotStatusUseful)
            ?: audit?.lastAction?.takeIf(::currentBotStatusUseful)
            ?: "---"

        val publishedSureProfit = base.tradePlanSureProfit.takeIf(::currentBotStatusUseful)
            ?: configuration?.tradePlanSureProfit?.takeIf(::currentBotStatusUseful)
            ?: "---"

        // Plan tiers of the bound user override the API type and account mode read from the
        // bridge.
        val tier = boundUser?.planTier?.trim()?.uppercase(Locale.US).orEmpty()
        val subscribed = boundUser?.subscribedPlanTier?.trim()?.uppercase(Locale.US).orEmpty()
        val apiType = tier.ifBlank { base.apiType.takeUnless { it.isBlank() || it == "---" }.orEmpty() }
        val accountMode = subscribed.ifBlank { base.accountMode.takeUnless { it.isBlank() || it == "---" }.orEmpty() }
            .ifBlank { apiType }

        // Update time: health, then audit time, then the base status.
        val updatedAt = health.optString("updated_at").takeIf { it.isNotBlank() }
            ?: audit?.serverTime?.takeIf { it.isNotBlank() }
            ?: base.updatedAt
        val latency = health.optInt("latency", base.latencyMs).coerceAtLeast(0)
        val marketPrice = quote?.optDouble("bid", 0.0)?.takeIf { it > 0.0 }
            ?: base.marketPrice.takeIf { it > 0.0 }
            ?: 0.0

        // Activity logs are kept only for verified or dataset-based states; otherwise one entry is
        // built from the audit row, if any.
        val publishedActivity = when {
            exactDataset && base.activityLogs.isNotEmpty() -> base.activityLogs
            audit != null -> listOf(
                BotActivityLog(
                    time = audit.serverTime,
                    type = audit.decision,
                    message = audit.reason.ifBlank { audit.lastAction },
                ),
            )
            else -> emptyList()
        }

        // Verified or dataset states keep their own EA version first; otherwise the audit row's
        // version wins.
        val baseEa = normalizeEaVersion(base.eaVersion)
        val confirmedEa = if (exactDataset) {
            baseEa.ifBlank { audit?.eaVersion.orEmpty() }.ifBlank { "---" }
        } else {
            audit?.eaVersion
                ?.takeIf { it.isNotBlank() }
                ?: baseEa.ifBlank { "---" }
        }
        // A KSL strategy name replaces the base name unless the base is verified and useful.
        val strategyName = if (exactDataset && currentBotStatusUseful(base.strategyName)) {
            base.strategyName
        } else {
            ksl.strategyName.takeIf { it.isNotBlank() } ?: base.strategyName
        }

        // isStale is recomputed from tradingReady, runningTrade follows an effective ON mode, and
        // onlineMatch is always "YES".
        return base.copy(
            eaVersion = confirmedEa,
            strategyName = strategyName,
            symbol = symbol.ifBlank { "---" },
            timeframe = timeframe.ifBlank { "---" },
            spreadDisplay = currentSpreadDisplay,
            maxSpreadPoints = maxSpread,
            latencyMs = latency,
            digits = digits,
            digitsVerified = tradingReady,
            marketPrice = marketPrice,
            tradePlanStatus = confirmedPlanStatus,
            tradePlanEntry = currentBotStatusPublishedPlanText(confirmedPlanEntry),
            tradePlanSL = currentBotStatusPublishedPlanText(confirmedPlanSl),
            tradePlanTP = currentBotStatusPublishedPlanText(confirmedPlanTp),
            tradePlanArrow = currentBotStatusPublishedPlanText(base.tradePlanArrow),
            tradePlanSureProfit = publishedSureProfit,
            tradePlanTarget = base.tradePlanTarget.takeIf { it > 0.0 }
                ?: configuration?.tradePlanTarget?.takeIf { it > 0.0 }
                ?: 0.0,
            armAt = base.armAt.takeIf { it > 0.0 }
                ?: configuration?.armAt?.takeIf { it > 0.0 }
                ?: 0.0,
            effectiveAutoTradeMode = publishedEffectiveMode,
            configuredAutoTradeMode = configuredMode,
            confirmedAutoTradeMode = publishedEffectiveMode,
            requestedAutoTradeMode = requestedMode.takeIf { it in setOf("ON", "OFF", "WATCH") }
                ?: publishedEffectiveMode,
            botGate = confirmedBotGate,
            botReason = confirmedBotReason,
            botLastAction = confirmedLastAction,
            tradeAction = base.tradeAction.takeIf(::currentBotStatusUseful)
                ?: audit?.let { it.lastAction.takeIf(::currentBotStatusUseful) ?: it.decision.takeIf(::currentBotStatusUseful) }
                ?: "WAIT",
            runningTrade = publishedEffectiveMode == "ON",
            mobileControlStatus = health.optString(
                "mobile_order_control_status",
                requestedMode.takeIf { it != "---" } ?: publishedEffectiveMode,
            ),
            mobileControlReason = health.optString("mobile_order_control_reason", base.mobileControlReason),
            onlineMatch = "YES",
            apiType = apiType.ifBlank { "---" },
            accountMode = accountMode.ifBlank { "---" },
            accountCurrency = health.optString("account_currency")
                .ifBlank { base.accountCurrency.ifBlank { "USD" } },
            sureProfitMode = base.sureProfitMode.takeUnless { it.isBlank() || it == "---" }
                ?: configuration?.sureProfitMode.orEmpty(),
            mt5SyncStatus = if (tradingReady) "OK" else "WAIT",
            activityLogs = publishedActivity,
            inputSettings = base.inputSettings.ifEmpty { configuration?.inputSettings.orEmpty() },
            updatedAt = updatedAt,
            isStale = !tradingReady,
        )
    }

    // A plan, gate or reason text that says something: not blank, "null" or a placeholder.
    private fun currentBotStatusUseful(value: String): Boolean {
        val clean = value.trim()
        return clean.isNotEmpty() && !clean.equals("null", ignoreCase = true) && clean !in setOf("---", "--")
    }

    // An audit price at the symbol's digits, or null when the audit has none.
    private fun currentBotStatusAuditPrice(digits: Int, price: Double): String? =
        price.takeIf { it > 0.0 }?.let { String.format(Locale.US, "%.${digits}f", it) }

    // A plan text as published: placeholders become "---".
    private fun currentBotStatusPublishedPlanText(value: String): String =
        value.trim().takeIf(::currentBotStatusUseful) ?: "---"

    // Nested holder types that carry panel state and signal payloads.
    data class DatasetPanelState(
        val bot: BotStatus,
        val rowId: Long,
        val rowCreatedEpochSeconds: Long,
        val barEpochSeconds: Long,
    )

    /**
     * Pieces of one dataset row found by datasetSignalPayload: its features, the signal state
     * within them and its health object.
     */
    private data class DatasetSignalPayload(
        val features: JSONObject,
        val signalState: JSONObject,
        val health: JSONObject,
    )

    /**
     * KSL strategy name, status, signal and plan prices read from the chart reply; the defaults
     * stand for no KSL data.
     */
    private data class KslPanelState(
        val strategyName: String = "",
        val status: String = "",
        val signal: String = "WAIT",
        val reason: String = "",
        val entry: Double = 0.0,
        val stopLoss: Double = 0.0,
        val takeProfit: Double = 0.0,
        val evaluatedAt: Long = 0L,
    )

}
