package com.zenravia.trading.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

class ApiHttpClient(
    context: Context
) {
    private var boundUser: User? = null
    private var cachedAuditResponse: JSONObject? = null
    private var cachedAuditResponseAt: Long = 0L
    private var cachedBotMonitor: BotMonitorSnapshot? = null
    private var cachedBotMonitorAt: Long = 0L
    private var cachedDatasetResponse: JSONObject? = null
    private var cachedDatasetResponseAt: Long = 0L
    private var cachedExactBotResponse: JSONObject? = null
    private var cachedExactBotResponseAt: Long = 0L
    private var cachedTradingSync: TradingSyncSnapshot? = null
    private var cachedTradingSyncAt: Long = 0L
    private var lastBotPositionFetchAt: Long = 0L

    private val appContext = context.applicationContext
    private val session = SessionCredentialStore(appContext)
    private val baseUrl = ApiConfig.baseUrl
    private val tradingSyncMutex = Mutex()
    private val botMonitorMutex = Mutex()
    internal val requestSlots = Semaphore(2)
    private val recentGetResponses = ConcurrentHashMap<String, Pair<Long, String>>()
    private var cachedDatasetIdentity = ""

    suspend fun me(): User? {
        val json = request("api/auth/me")
        // An unauthenticated reply drops the stored key. An authenticated reply without a user
        // object returns null but keeps the key.
        if (!json.booleanCompat("authenticated")) {
            boundUser = null
            session.clearApiKey()
            return null
        }
        return json.optJSONObject("user")
            ?.let { User.fromJson(it) }
            ?.also { bindUserCredentials(it) }
    }

    suspend fun login(email: String, password: String): User {
        val response = request(
            path = "api/auth/login",
            method = "POST",
            body = JSONObject().put("email", email).put("password", password)
        )
        // getJSONObject throws when "user" is absent, so no credentials are bound then.
        val user = User.fromJson(response.getJSONObject("user"))
        bindUserCredentials(user)
        return user
    }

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

    private fun bindUserCredentials(user: User) {
        boundUser = user
        session.bindApiKey(user.id, user.apiKey)
        // Cached responses are dropped whenever a user is bound, so data fetched for a previous
        // account is not served.
        clearRuntimeCaches()
    }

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

    suspend fun requestPasswordReset(email: String): String {
        return request("api/auth/password-reset/request", "POST", JSONObject().put("email", email)).optString("message")
    }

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

    suspend fun logout() {
        // A failed server logout is ignored so the local session and caches are still cleared.
        runCatching { request("api/auth/logout", "POST", JSONObject()) }
        boundUser = null
        session.clear()
        clearRuntimeCaches()
    }

    suspend fun deleteAccount(password: String): String {
        // If the request throws, the session and caches are left as they were.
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

        // Up to four rounds of unwrapping. A quoted string is decoded one layer per round, so a
        // payload nested more than four layers deep returns null. A quoted string that fails to
        // decode stays unchanged and hits the same branch until the rounds run out.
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

                current.startsWith("\"") && current.endsWith("\"") ->
                    current = runCatching { JSONArray("[$current]").optString(0) }
                        .getOrDefault(current)

                else -> return null
            }
        }
        return null
    }

}
