/*
 * Wraps the app's HTTP JSON backend: most public suspend methods build a path and an optional JSON
 * body, call the private request, and map the returned JSONObject into a model. request runs on
 * the IO dispatcher and sends the stored session cookie. It records every Set-Cookie header into
 * SessionCookieStore and turns a non-2xx or unsuccessful reply into ApiException.
 * parseJsonResponse accepts bodies that are not a single JSON object, such as arrays, JSON
 * embedded in other text, bare status words and empty bodies. botStatus and chart merge several
 * payload shapes from different endpoints into one flattened model, and the mobile command methods
 * retry on a second route when shouldTryMobileFallback accepts the error.
 */
package com.zenravia.trading.data

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context) {
    /**
     * The application context is kept instead of the passed one, so the client never holds a
     * shorter-lived context; it backs the cookie store and the content resolver used for uploads.
     */
    private val appContext = context.applicationContext
    /**
     * Shared by every request path, including the multipart upload; each call reads its header
     * before sending and merges Set-Cookie values after the reply.
     */
    val session = SessionCookieStore(appContext)
    /**
     * trimEnd plus one slash always leaves exactly one trailing slash, and request strips leading
     * slashes from paths, so "/api/x" and "api/x" both become baseUrl + "api/x".
     */
    val baseUrl: String = "https://api.example/".trimEnd('/') + "/"

    /**
     * Returns null when "authenticated" is not true or when the reply carries no "user" object;
     * network and server errors from request still propagate as exceptions.
     */
    suspend fun me(): User? {
        val response = request("api/auth/me")
        if (!response.booleanCompat("authenticated")) return null
        return response.optJSONObject("user")?.let(User::fromJson)
    }

    /**
     * getJSONObject throws JSONException when "user" is absent, so a 2xx reply without a user
     * fails instead of returning an empty user.
     */
    suspend fun login(email: String, password: String): User {
        val body = JSONObject().put("email", email).put("password", password)
        val response = request("api/auth/login", "POST", body)
        return User.fromJson(response.getJSONObject("user"))
    }

    suspend fun register(
        name: String,
        email: String,
        password: String,
        plan: String = "BASIC"
    ): String {
        // The same password is sent as both "password" and "confirm", and plan_tier defaults to
        // "BASIC" when the caller passes none.
        val body = JSONObject()
            .put("name", name)
            .put("email", email)
            .put("password", password)
            .put("confirm", password)
            .put("plan_tier", plan)
        // Falls back to "OTP sent." only when the successful reply has no "message" key.
        return request("api/auth/register", "POST", body).optString("message", "OTP sent.")
    }

    suspend fun verifyRegistration(email: String, otp: String): User {
        val body = JSONObject().put("email", email).put("otp", otp)
        return User.fromJson(request("api/auth/register/verify-otp", "POST", body).getJSONObject("user"))
    }

    suspend fun requestPasswordReset(email: String): String {
        val body = JSONObject().put("email", email)
        // optString without a fallback yields an empty string when the reply has no message.
        return request("api/auth/password-reset/request", "POST", body).optString("message")
    }

    suspend fun confirmPasswordReset(email: String, otp: String, password: String): String {
        val body = JSONObject()
            .put("email", email)
            .put("otp", otp)
            .put("password", password)
            .put("confirm", password)
        return request("api/auth/password-reset/confirm", "POST", body).optString("message")
    }

    suspend fun logout() {
        // Any failure of the server call is swallowed, so the local session is always cleared;
        // clear empties the whole preferences file that holds the cookie.
        runCatching { request("api/auth/logout", "POST", JSONObject()) }
        session.clear()
    }

    suspend fun deleteAccount(password: String): String {
        val response = request(
            "api/auth/delete-account",
            "POST",
            JSONObject().put("password", password)
        )
        // Reached only after the request succeeded; a rejected deletion throws first and keeps the
        // stored session.
        session.clear()
        return response.optString("message", "Account deleted.")
    }

    suspend fun health(): Health {
        // cacheBust adds a fresh _ts query value so no cached reply is reused. The nested lookup
        // prefers "health", then data.health, then data, then the root; for example
        // {"data":{"health":{...}}} yields the inner health object.
        val json = request(cacheBust("api/trading/health"))
        val nested = json.objectCompat("health")
            ?: json.objectCompat("data")?.objectCompat("health")
            ?: json.objectCompat("data")
            ?: json
        return Health.fromJson(nested)
    }

    suspend fun botStatus(): BotStatus {
        // Accepts either a nested object or a string holding a JSON object, because some sources
        // send signal state as serialized text; malformed text yields null instead of throwing.
        fun JSONObject.objectValue(key: String): JSONObject? {
            optJSONObject(key)?.let { return it }
            val raw = optString(key).trim()
            return if (raw.startsWith("{") && raw.endsWith("}")) {
                runCatching { JSONObject(raw) }.getOrNull()
            } else {
                null
            }
        }

        // && binds tighter than ||, so "signal" counts only together with "trend" or "confirm",
        // while any one of the other four keys is enough on its own.
        fun JSONObject.looksLikeEaSignalState(): Boolean {
            return has("market_signal") ||
                has("trade_plan_status") ||
                has("mobile_order_trigger_enabled") ||
                has("effective_auto_trade_mode") ||
                has("signal") && (has("trend") || has("confirm"))
        }

        // The receiver is not used; candidates are checked in the order given, and blank values or
        // the literal text "null" are skipped. A null fallback becomes "---", so fields passed
        // fallback = null show "---" rather than being empty.
        fun JSONObject.firstText(vararg candidates: Pair<JSONObject, String>, fallback: String? = null): String {
            for ((source, key) in candidates) {
                val value = source.optString(key).trim()
                if (value.isNotEmpty() && value != "null") return value
            }
            return fallback ?: "---"
        }

        // Numbers are formatted with two decimals in US locale, for example 23.456 becomes
        // "23.46"; strings are trimmed, and missing or JSON-null keys are skipped until one key
        // yields text.
        fun JSONObject.metric(vararg keys: String): String {
            for (key in keys) {
                if (!has(key) || isNull(key)) continue
                val value = opt(key)
                if (value is Number) return String.format(Locale.US, "%.2f", value.toDouble())
                val text = value?.toString()?.trim().orEmpty()
                if (text.isNotEmpty() && text != "null") return text
            }
            return "---"
        }

        // Appends the status after a space, so value "55.20" with rsi_status "HIGH" gives "55.20
        // HIGH"; a missing value stays "---" and no status is added.
        fun JSONObject.metricWithStatus(value: String, statusKey: String): String {
            if (value == "---") return value
            val status = optString(statusKey).trim()
            return if (status.isNotEmpty() && status != "null") "$value $status" else value
        }

        // One health fetch feeds botInfo, the signal-state search and several later fallbacks.
        val rawStatus = request(cacheBust("api/trading/health"))
        // Uses the same nesting order as health(), so both methods read the same object from one
        // payload shape.
        val botInfo = rawStatus.objectCompat("health")
            ?: rawStatus.objectCompat("data")?.objectCompat("health")
            ?: rawStatus.objectCompat("data")
            ?: rawStatus
        // The first non-null candidate wins: explicit signal-state objects on the root, then on
        // botInfo, then botInfo or data themselves when their keys look like EA signal state.
        val healthSignal = listOf(
            rawStatus.objectValue("signalState"),
            rawStatus.objectValue("signal_state"),
            botInfo.objectValue("signalState"),
            botInfo.objectValue("signal_state"),
            botInfo.takeIf { it.looksLikeEaSignalState() },
            rawStatus.objectCompat("data")?.takeIf { it.looksLikeEaSignalState() }
        ).firstNotNullOfOrNull { it }
        // Without EA signal state in the health payload, the latest ML dataset row is used instead.
        val signalState = if (healthSignal != null) JSONObject() else runCatching {
            val root = request(cacheBust("api/trading/ml-dataset?limit=1"))
            (root.arrayCompat("items") ?: root.objectCompat("data")?.arrayCompat("items"))?.optJSONObject(0)
        }.getOrNull() ?: JSONObject()
        // signalState is empty both when health already had signal state and when the dataset
        // fetch failed or returned no row, so every lookup on it and on features falls through to
        // the next source or default.
        val features = signalState.objectCompat("features_json") ?: JSONObject()
        // Health signal state takes priority; otherwise the dataset row is searched in the same
        // way as the health payload, ending with an empty object so later lookups never see null.
        val signalStateEa = healthSignal ?: listOf(
            signalState.objectValue("signalState"),
            signalState.objectValue("signal_state"),
            features.objectValue("signalState"),
            features.objectValue("signal_state"),
            features.takeIf { it.looksLikeEaSignalState() },
            signalState.takeIf { it.looksLikeEaSignalState() }
        ).firstNotNullOfOrNull { it } ?: JSONObject()

        // Each firstText call lists its sources by priority; for symbol the EA state comes first,
        // then the dataset row, then botInfo's chart_symbol, and "---" when none has text.
        val symbol = signalStateEa.firstText(
            signalStateEa to "symbol",
            signalState to "symbol",
            botInfo to "chart_symbol"
        )
        val timeframe = signalStateEa.firstText(
            signalStateEa to "timeframe",
            signalState to "timeframe",
            botInfo to "chart_timeframe"
        )
        // When the EA state has no spread_display, the dataset row's numeric spread is formatted
        // through metric.
        val spreadText = signalStateEa.firstText(signalStateEa to "spread_display", fallback = signalState.metric("spread"))
        val maxSpread = signalStateEa.metric("max_spread")
        // A value that already has a slash is kept; no spread gives "--/--"; otherwise the maximum
        // is appended, for example spread "1.50" and max_spread 3 give "1.50/3.00", or "1.50/--"
        // without a maximum.
        val spreadDisplay = if (spreadText.contains('/')) spreadText else if (spreadText == "---") "--/--" else {
            val right = maxSpread.takeIf { it != "---" } ?: "--"
            "$spreadText/$right"
        }
        // optString with a fallback returns that fallback for a missing key, so the chain is
        // "state", then "bridge_state", then "waiting".
        val bridgeState = botInfo.optString("state", botInfo.optString("bridge_state", "waiting"))
        // Explicit flags decide first, in the order is_stale, stale, then the inverse of live;
        // only without any flag does a "waiting" or "stale" bridge state, compared ignoring case,
        // mark the data stale.
        val isStale = when {
            botInfo.has("is_stale") -> botInfo.booleanCompat("is_stale", true)
            botInfo.has("stale") -> botInfo.booleanCompat("stale", true)
            botInfo.has("live") -> !botInfo.booleanCompat("live", false)
            bridgeState.equals("waiting", true) || bridgeState.equals("stale", true) -> true
            else -> false
        }
        // An explicit live flag on the EA state or botInfo wins, with !isStale as the default for
        // an unreadable value; otherwise the EA counts as live only when the data is fresh and the
        // bridge is not waiting.
        val eaLive = when {
            signalStateEa.has("live") -> signalStateEa.booleanCompat("live", !isStale)
            botInfo.has("live") -> botInfo.booleanCompat("live", !isStale)
            !isStale && !bridgeState.equals("waiting", true) -> true
            else -> false
        }

        // Falls back to "WAIT" when neither the EA state nor the dataset row supplies a signal.
        val marketSignal = signalStateEa.firstText(
            signalStateEa to "market_signal",
            signalStateEa to "signal",
            signalState to "local_signal",
            fallback = "WAIT"
        )
        // fallback = null makes firstText return "---" when no trend is found.
        val marketTrend = signalStateEa.firstText(
            signalStateEa to "market_trend",
            signalStateEa to "trend",
            signalState to "trend",
            fallback = null
        )
        // Uses the EA's market_price, else the dataset row's close_price, else 0.0.
        val marketPrice = signalStateEa.optDouble("market_price", signalState.optDouble("close_price", 0.0))
        // When no confirmation text exists, the dataset row's confidence is formatted through
        // metric, which is "---" if that is missing too.
        val marketConfirm = signalStateEa.firstText(
            signalStateEa to "confirm",
            signalStateEa to "confirmation",
            signalStateEa to "market_confirm",
            signalState to "signal_label",
            fallback = signalState.metric("confidence")
        )
        // The empty fallback means the time search below finds nothing, and the sync time becomes
        // "---".
        val updatedAt = signalStateEa.firstText(signalStateEa to "updated_at", botInfo to "updated_at", fallback = "")
        // Takes the first HH:MM, ignoring optional seconds; for example "updated 14:05:33" gives
        // "14:05".
        val syncTime = Regex("\\b(\\d{2}:\\d{2})(?::\\d{2})?\\b")
            .find(updatedAt)
            ?.groupValues
            ?.getOrNull(1)
            ?: "---"

        // The configured mode is searched across all sources and then normalized; with no source
        // it starts from "---" before normalization.
        val configuredMode = signalStateEa.firstText(
            signalStateEa to "configured_auto_trade_mode",
            signalStateEa to "input_auto_trade_mode",
            signalStateEa to "auto_trade_mode",
            signalStateEa to "auto_trade",
            rawStatus to "configured_auto_trade_mode",
            botInfo to "configured_auto_trade_mode",
            signalState to "configured_auto_trade_mode",
            features to "configured_auto_trade_mode"
        ).normalizedTradeMode()
        // The effective mode searches more key names and sources and falls back to the configured
        // mode, so a payload with only a configured mode reports that mode as effective.
        val mobileAutoTradeMode = signalStateEa.firstText(
            signalStateEa to "effective_auto_trade_mode",
            signalStateEa to "mobile_auto_trade_mode",
            signalStateEa to "bot_auto_trade",
            signalStateEa to "auto_trade_mode",
            signalStateEa to "auto_trade",
            rawStatus to "effective_auto_trade_mode",
            rawStatus to "mobile_auto_trade_mode",
            rawStatus to "bot_auto_trade",
            (rawStatus.objectCompat("data") ?: JSONObject()) to "effective_auto_trade_mode",
            (rawStatus.objectCompat("data") ?: JSONObject()) to "mobile_auto_trade_mode",
            botInfo to "effective_auto_trade_mode",
            botInfo to "mobile_auto_trade_mode",
            botInfo to "bot_auto_trade",
            signalState to "effective_auto_trade_mode",
            signalState to "mobile_auto_trade_mode",
            features to "effective_auto_trade_mode",
            features to "mobile_auto_trade_mode",
            fallback = configuredMode
        ).normalizedTradeMode()
        // The first source that has the key decides; only without any explicit flag is the trigger
        // considered enabled for the modes "ON" and "WATCH".
        val mobileTriggerEnabled = when {
            signalStateEa.has("mobile_order_trigger_enabled") -> signalStateEa.booleanCompat("mobile_order_trigger_enabled", true)
            rawStatus.has("mobile_order_trigger_enabled") -> rawStatus.booleanCompat("mobile_order_trigger_enabled", true)
            botInfo.has("mobile_order_trigger_enabled") -> botInfo.booleanCompat("mobile_order_trigger_enabled", true)
            signalState.has("mobile_order_trigger_enabled") -> signalState.booleanCompat("mobile_order_trigger_enabled", true)
            features.has("mobile_order_trigger_enabled") -> features.booleanCompat("mobile_order_trigger_enabled", true)
            mobileAutoTradeMode == "ON" || mobileAutoTradeMode == "WATCH" -> true
            else -> false
        }

        // optInt yields 0 for a missing key, which falls outside 2..10 and is skipped; without a
        // valid value, symbols containing GOLD or XAU get 2 digits and all others 5, so "XAUUSD"
        // gives 2.
        val digits = listOf(signalStateEa, rawStatus, signalState, features)
            .map { it.optInt("digits", 0) }
            .firstOrNull { it in 2..10 }
            ?: if (symbol.contains("GOLD", true) || symbol.contains("XAU", true)) 2 else 5

        // Builds one flat object with fixed key names, each resolved by its own source order and
        // default, and BotStatus.fromJson receives this object rather than the raw payloads.
        val normalized = JSONObject()
            .put("bot_name", signalStateEa.firstText(
                signalStateEa to "bot_name",
                signalStateEa to "ea_name",
                signalStateEa to "expert_name",
                signalState to "bot_name",
                signalState to "ea_name",
                fallback = "ZENRAVIA AUTO EA"
            ))
            .put("ea_version", signalStateEa.firstText(
                signalStateEa to "ea_version",
                signalStateEa to "bot_version",
                signalState to "ea_version",
                fallback = "3.39"
            ))
            .put("strategy_name", signalStateEa.firstText(
                signalStateEa to "strategy_name",
                signalStateEa to "strategy",
                signalStateEa to "strategy_mode",
                signalState to "strategy_name",
                signalState to "strategy"
            ))
            .put("symbol", symbol)
            .put("timeframe", timeframe)
            .put("spread_display", spreadDisplay)
            .put("latency_ms", signalStateEa.optInt("latency_ms", botInfo.optInt("latency", 0)))
            .put("digits", digits)
            .put("live", eaLive)
            .put("market_signal", marketSignal)
            .put("market_trend", marketTrend)
            .put("market_price", marketPrice)
            .put("market_confirm", marketConfirm)
            .put("rsi_info", signalStateEa.firstText(signalStateEa to "rsi_info", fallback = signalStateEa.metricWithStatus(signalStateEa.metric("rsi", "rsi_value"), "rsi_status")))
            .put("adx", signalStateEa.optDouble("adx", signalStateEa.optDouble("adx_value", 0.0)))
            .put("adx_status", signalStateEa.firstText(signalStateEa to "adx_status", fallback = null))
            .put("plus_di", signalStateEa.optDouble("plus_di", 0.0))
            .put("minus_di", signalStateEa.optDouble("minus_di", 0.0))
            .put("bb_info", signalStateEa.firstText(signalStateEa to "bb_info", fallback = signalStateEa.metric("bb_atr", "bb_width", "bollinger_width")))
            .put("bb_state", signalStateEa.firstText(signalStateEa to "bb_state", signalStateEa to "bollinger_state", fallback = null))
            .put("momentum_info", signalStateEa.firstText(signalStateEa to "momentum_info", fallback = signalStateEa.metric("momentum", "momentum_value", "mom")))
            .put("whipsaw_info", signalStateEa.firstText(signalStateEa to "whipsaw_info", signalStateEa to "whipsaw", signalStateEa to "whipsaw_status", fallback = null))
            .put("trade_plan_status", signalStateEa.firstText(signalStateEa to "trade_plan_status", signalStateEa to "status", fallback = "WAITING FOR SIGNAL"))
            .put("trade_plan_entry", signalStateEa.firstText(signalStateEa to "trade_plan_entry", signalStateEa to "entry", signalStateEa to "entry_price", fallback = null))
            .put("trade_plan_sl", signalStateEa.firstText(signalStateEa to "trade_plan_sl", signalStateEa to "sl", signalStateEa to "stop_loss", fallback = null))
            .put("trade_plan_tp", signalStateEa.firstText(signalStateEa to "trade_plan_tp", signalStateEa to "tp", signalStateEa to "take_profit", fallback = null))
            .put("trade_plan_arrow", signalStateEa.firstText(signalStateEa to "trade_plan_arrow", signalStateEa to "arrow", fallback = null))
            .put("trade_plan_sure_profit", signalStateEa.firstText(signalStateEa to "trade_plan_sure_profit", signalStateEa to "sure_profit", fallback = "FIXED: WAIT"))
            .put("trade_plan_target", signalStateEa.optDouble("trade_plan_target", signalStateEa.optDouble("target", 3.0)))
            .put("arm_at", signalStateEa.optDouble("arm_at", 3.1))
            .put("bot_auto_trade", mobileAutoTradeMode)
            .put("configured_auto_trade_mode", configuredMode)
            .put("effective_auto_trade_mode", mobileAutoTradeMode)
            .put("bot_gate", signalStateEa.firstText(signalStateEa to "bot_gate", signalStateEa to "gate", signalStateEa to "gate_status", fallback = null))
            .put("bot_reason", signalStateEa.firstText(signalStateEa to "bot_reason", signalStateEa to "reason", botInfo to "note", fallback = null))
            .put("bot_last_action", signalStateEa.firstText(signalStateEa to "bot_last_action", signalStateEa to "last_action", signalState to "trade_action", fallback = null))
            .put("mobile_order_trigger_enabled", mobileTriggerEnabled)
            .put("mobile_order_control_status", signalStateEa.firstText(
                signalStateEa to "mobile_order_control_status",
                botInfo to "mobile_order_control_status",
                signalState to "mobile_order_control_status",
                fallback = mobileAutoTradeMode
            ))
            .put("mobile_order_control_reason", signalStateEa.firstText(
                signalStateEa to "mobile_order_control_reason",
                rawStatus to "mobile_order_control_reason",
                botInfo to "mobile_order_control_reason",
                signalState to "mobile_order_control_reason",
                fallback = "AutoTrade mode confirmed by MT5: $mobileAutoTradeMode"
            ))
            .put("mobile_command_ack_nonce", listOf(signalStateEa, rawStatus, botInfo, signalState, features)
                .map { it.optLong("mobile_command_ack_nonce", it.optLong("command_ack_nonce", 0L)) }
                .firstOrNull { it > 0L } ?: 0L)
            .put("mobile_command_status", signalStateEa.firstText(
                signalStateEa to "mobile_command_status",
                signalStateEa to "command_status",
                rawStatus to "mobile_command_status",
                botInfo to "mobile_command_status",
                signalState to "mobile_command_status",
                fallback = "IDLE"
            ))
            .put("mobile_command_reason", signalStateEa.firstText(
                signalStateEa to "mobile_command_reason",
                signalStateEa to "command_reason",
                rawStatus to "mobile_command_reason",
                botInfo to "mobile_command_reason",
                signalState to "mobile_command_reason",
                fallback = "No pending mobile command"
            ))
            .put("api_status", signalStateEa.firstText(signalStateEa to "api_status", fallback = "YES"))
            .put("api_type", signalStateEa.firstText(signalStateEa to "api_type", signalState to "api_type", fallback = "---"))
            .put("account_mode", signalStateEa.firstText(signalStateEa to "account_mode", features to "account_mode", signalState to "account_mode", rawStatus to "account_mode", fallback = "---"))
            .put("account_currency", signalStateEa.firstText(signalStateEa to "account_currency", rawStatus to "accountCurrency", rawStatus to "account_currency", signalState to "account_currency", fallback = "USD"))
            .put("sure_profit_mode", signalStateEa.firstText(signalStateEa to "sure_profit_mode", fallback = "INSTANT"))
            .put("api_synced", syncTime)
            .put("bot_input_settings", listOf(signalStateEa, signalState, features, rawStatus, botInfo)
                .mapNotNull { it.arrayCompat("bot_input_settings") ?: it.arrayCompat("botInputs") ?: it.arrayCompat("strategy_inputs") }
                .firstOrNull() ?: JSONArray())
            .put("updated_at", updatedAt)
            .put("is_stale", isStale)
        // activity_logs is added only when some source has a log array under one of the three
        // names; otherwise the key is absent from the normalized object.
        listOf(signalStateEa, rawStatus, botInfo, signalState, features)
            .mapNotNull { it.arrayCompat("activity_logs") ?: it.arrayCompat("bot_logs") ?: it.arrayCompat("logs") }
            .firstOrNull()
            ?.let { normalized.put("activity_logs", it) }
        return BotStatus.fromJson(normalized)
    }

    /**
     * Requires one of "ON", "OFF" or "WATCH" after normalization, and sends the mode under two key
     * names plus an enabled flag that is false only for "OFF".
     */
    suspend fun setMobileAutoTradeMode(mode: String): String {
        val normalized = mode.normalizedTradeMode()
        // Throws IllegalArgumentException before any network call when the mode is not in the
        // allowed set.
        require(normalized in setOf("ON", "OFF", "WATCH")) { "Invalid AutoTrade mode." }
        val payload = JSONObject()
            .put("mode", normalized)
            .put("auto_trade_mode", normalized)
            .put("enabled", normalized != "OFF")
        // Posts to mobile-order-control first; only errors that shouldTryMobileFallback accepts
        // trigger the mobile-command route, and every other error is rethrown unchanged.
        val response = runCatching { request("api/trading/mobile-order-control", "POST", payload) }.getOrElse { error ->
            if (!shouldTryMobileFallback(error)) throw error
            // The payload is copied through its string form, so the added command fields do not
            // change the original object.
            val legacyPayload = JSONObject(payload.toString())
                .put("command_type", "AUTO_TRADE")
                .put("mobile_command_type", "AUTO_TRADE")
                .put("action", normalized)
            request("api/trading/mobile-command", "POST", legacyPayload)
        }
        return response.responseMessage("AutoTrade mode request sent: $normalized. Waiting for MT5 confirmation.")
    }

    suspend fun submitManualTrade(
        side: String,
        symbol: String,
        chartRevision: Long
    ): MobileCommandReceipt {
        // Side is trimmed and uppercased, so " buy " becomes "BUY"; anything other than BUY or
        // SELL throws before sending.
        val action = side.trim().uppercase(Locale.US)
        require(action in setOf("BUY", "SELL")) { "Invalid manual trade action." }
        return sendMobileCommand("TRADE", action, symbol, "", 0L, chartRevision)
    }

    suspend fun cancelOrder(
        symbol: String,
        closePositions: Boolean,
        chartRevision: Long
    ): MobileCommandReceipt {
        // One flag picks both the command type and the action, so both are always
        // "CLOSE_POSITIONS" or both "CANCEL_PENDING".
        return sendMobileCommand(
            if (closePositions) "CLOSE_POSITIONS" else "CANCEL_PENDING",
            if (closePositions) "CLOSE_POSITIONS" else "CANCEL_PENDING",
            symbol,
            "",
            0L,
            chartRevision
        )
    }

    suspend fun selectMobileSymbol(symbol: String): MobileCommandReceipt {
        // Symbol selection sends no timeframe, ticket or chart revision, so each is blank or zero.
        return sendMobileCommand("SELECT_SYMBOL", "SELECT_SYMBOL", symbol, "", 0L, 0L)
    }

    /**
     * Posts straight to the timeframe endpoint instead of going through sendMobileCommand; here
     * the timeframe is only trimmed and uppercased, and the symbol only trimmed.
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
        // Prefers the server's command_nonce, then mobile_command_nonce, then the locally
        // generated millisecond nonce.
        return MobileCommandReceipt(
            response.optLong("command_nonce", response.optLong("mobile_command_nonce", nonce)),
            response.responseMessage("$normalizedTimeframe requested. Waiting for MT5 confirmation.")
        )
    }

    suspend fun timeframeState(): TimeframeSyncState {
        val response = request(cacheBust("api/trading/timeframe-state"))
        // Passes the nested timeframe_state object, which is null when the reply lacks it.
        return TimeframeSyncState.fromJson(response.optJSONObject("timeframe_state"))
    }

    suspend fun kslActivationTarget(): KslActivationTarget {
        // Same pattern as timeframeState: a cache-busted GET whose activation_state object,
        // possibly null, goes to fromJson.
        val response = request(cacheBust("api/zenravia-script/current"))
        return KslActivationTarget.fromJson(response.optJSONObject("activation_state"))
    }

    suspend fun validateKsl(source: String): KslValidationResult {
        // Reads "diagnostics", else "errors", skipping entries that are not objects; a null root
        // or missing arrays give an empty list.
        fun diagnosticsFrom(root: JSONObject?): List<KslDiagnostic> {
            val diagnostics = root?.optJSONArray("diagnostics")
                ?: root?.optJSONArray("errors")
                ?: JSONArray()
            return (0 until diagnostics.length()).mapNotNull { index ->
                diagnostics.optJSONObject(index)?.let(KslDiagnostic::fromJson)
            }
        }

        // A successful reply counts as valid even if it lists diagnostics; any ApiException,
        // including a non-2xx reply, becomes an invalid result, while other exceptions such as I/O
        // failures still propagate.
        return try {
            val response = request(
                "api/zenravia-script/validate",
                "POST",
                JSONObject().put("source", source)
            )
            KslValidationResult(
                valid = true,
                formattedSource = response.optString("formattedSource", source),
                diagnostics = diagnosticsFrom(response)
            )
        } catch (error: ApiException) {
            // The exception payload is the parsed error body when request threw it;
            // diagnosticsFrom turns a null payload into an empty list.
            val diagnostics = diagnosticsFrom(error.payload)
            KslValidationResult(
                valid = false,
                formattedSource = source,
                diagnostics = diagnostics.ifEmpty {
                    listOf(
                        KslDiagnostic(
                            code = "KSL_VALIDATION_FAILED",
                            message = error.message.orEmpty(),
                            line = 1,
                            column = 1
                        )
                    )
                }
            )
        }
    }

    suspend fun saveKslDraft(source: String): KslVersion {
        val response = request(
            "api/zenravia-script/draft",
            "POST",
            JSONObject().put("source", source)
        )
        // getJSONObject throws JSONException when the reply has no "version" object.
        return KslVersion.fromJson(response.getJSONObject("version"))
    }

    suspend fun activateKsl(versionId: Long): KslVersion {
        val response = request(
            "api/zenravia-script/activate",
            "POST",
            JSONObject().put("version_id", versionId)
        )
        // Same strict read as saveKslDraft: a reply without "version" throws.
        return KslVersion.fromJson(response.getJSONObject("version"))
    }

    suspend fun stopKsl(): String {
        val response = request("api/zenravia-script/stop", "POST", JSONObject())
        // A successful reply falls back to the fixed confirmation text when responseMessage finds
        // no server message.
        return response.responseMessage("Active ZenraviaScript strategy stopped.")
    }

    suspend fun kslVersions(): List<KslVersion> {
        val response = request(cacheBust("api/zenravia-script/versions"))
        // A missing array yields an empty list, and entries that are not objects are skipped.
        val items = response.optJSONArray("versions") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            items.optJSONObject(index)?.let(KslVersion::fromJson)
        }
    }

    suspend fun strategyTemplates(): List<StrategyTemplate> {
        val response = request(cacheBust("api/strategy-templates"))
        // Same tolerant list parsing as kslVersions, reading the "items" array.
        val items = response.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            items.optJSONObject(index)?.let(StrategyTemplate::fromJson)
        }
    }

    suspend fun strategyTemplate(id: Long): StrategyTemplate {
        val response = request(cacheBust("api/strategy-templates/$id"))
        // getJSONObject throws JSONException when the reply has no "template" object.
        return StrategyTemplate.fromJson(response.getJSONObject("template"))
    }

    /**
     * Shared sender for the trade, cancel, close and symbol commands: it validates the input,
     * builds one body with every field under several key names, posts it, and returns the accepted
     * nonce with a message.
     */
    private suspend fun sendMobileCommand(
        type: String,
        action: String,
        symbol: String,
        timeframe: String,
        ticket: Long,
        chartRevision: Long
    ): MobileCommandReceipt {
        val normalizedSymbol = symbol.trim()
        val normalizedTimeframe = timeframe.trim().uppercase(Locale.US)
        // The trimmed symbol must be non-blank and at most 32 characters, otherwise
        // IllegalArgumentException is thrown before any request.
        require(normalizedSymbol.isNotBlank() && normalizedSymbol.length <= 32) { "Invalid market symbol." }
        // The timeframe whitelist applies only to SELECT_TIMEFRAME; every other type passes with
        // any timeframe, including an empty one.
        require(
            type != "SELECT_TIMEFRAME" ||
                normalizedTimeframe in setOf("M1", "M5", "M15", "M30", "H1", "H4", "D1")
        ) { "Invalid MT5 timeframe." }
        // The millisecond nonce and a random UUID identify this command; the nonce is also the
        // fallback for the receipt.
        val nonce = System.currentTimeMillis()
        val commandId = UUID.randomUUID().toString()
        // Every value is written under several key names, so either route and either naming scheme
        // finds it; mobile_trade_action is filled only for TRADE and is an empty string otherwise.
        val body = JSONObject()
            .put("command_id", commandId)
            .put("mobile_command_id", commandId)
            .put("command_nonce", nonce)
            .put("mobile_command_nonce", nonce)
            .put("command_type", type)
            .put("mobile_command_type", type)
            .put("action", action)
            .put("mobile_trade_action", if (type == "TRADE") action else "")
            .put("symbol", normalizedSymbol)
            .put("command_symbol", normalizedSymbol)
            .put("mobile_chart_symbol", normalizedSymbol)
            .put("timeframe", normalizedTimeframe)
            .put("command_timeframe", normalizedTimeframe)
            .put("mobile_chart_timeframe", normalizedTimeframe)
            .put("position_ticket", ticket)
            .put("mobile_position_ticket", ticket)
            .put("chart_revision", chartRevision)

        // The route order is the reverse of setMobileAutoTradeMode: mobile-command first, then
        // mobile-order-control with the same body when the error qualifies.
        val response = runCatching {
            request("api/trading/mobile-command", "POST", body)
        }.getOrElse { error ->
            if (!shouldTryMobileFallback(error)) throw error
            request("api/trading/mobile-order-control", "POST", body)
        }
        // Reads fields from a nested "data" object when present, otherwise from the root.
        val payload = response.objectCompat("data") ?: response
        // The server's mobile_command_nonce wins over command_nonce; a zero or negative value
        // falls back to the local nonce, so a reply with command_nonce 0 still returns the nonce
        // that was sent.
        val acceptedNonce = payload.optLong(
            "mobile_command_nonce",
            payload.optLong("command_nonce", nonce)
        ).takeIf { it > 0L } ?: nonce
        // The type-specific text is only the default handed to responseMessage, which may supply
        // the server's own message instead.
        val message = when (type) {
            "TRADE" -> "$action request sent for $normalizedSymbol. Waiting for MT5 confirmation."
            "CANCEL_PENDING" -> "Cancel request sent for $normalizedSymbol. Waiting for MT5 confirmation."
            "CLOSE_POSITIONS" -> "Close request sent for Zenravia-owned $normalizedSymbol positions. Waiting for MT5 confirmation."
            "SELECT_TIMEFRAME" -> "$normalizedTimeframe timeframe request sent. Waiting for MT5 confirmation."
            else -> "$normalizedSymbol chart request sent. Waiting for MT5 confirmation."
        }
        return MobileCommandReceipt(
            nonce = acceptedNonce,
            message = payload.responseMessage(message)
        )
    }

    /**
     * Only ApiException qualifies; a status of 404, 405, 410, 415, 422 or 501 qualifies, and so do
     * messages that mention routes, endpoints, "not found" or the web-page text thrown by
     * parseJsonResponse. For example 404 qualifies, while 500 with "Internal error" does not.
     */
    private fun shouldTryMobileFallback(error: Throwable): Boolean {
        if (error !is ApiException) return false
        val message = error.message.orEmpty()
        return error.statusCode in setOf(404, 405, 410, 415, 422, 501) ||
            message.contains("web page instead of JSON", ignoreCase = true) ||
            message.contains("route", ignoreCase = true) ||
            message.contains("endpoint", ignoreCase = true) ||
            message.contains("not found", ignoreCase = true)
    }

    /**
     * Tries the chart endpoint, then health, then the ML dataset, returning the first that yields
     * at least one bar, and an empty ChartSnapshot if none does.
     */
    suspend fun chart(limit: Int = 160): ChartSnapshot {
        fun JSONObject.objectValue(key: String): JSONObject? {
            optJSONObject(key)?.let { return it }
            val raw = optString(key).trim()
            return if (raw.startsWith("{") && raw.endsWith("}")) {
                runCatching { JSONObject(raw) }.getOrNull()
            } else {
                null
            }
        }

        // Like objectValue, accepts a real array or a string holding a JSON array, and returns
        // null for malformed text.
        fun JSONObject.arrayValue(key: String): JSONArray? {
            optJSONArray(key)?.let { return it }
            val raw = optString(key).trim()
            return if (raw.startsWith("[") && raw.endsWith("]")) {
                runCatching { JSONArray(raw) }.getOrNull()
            } else {
                null
            }
        }

        // Containers are the root, then each wrapper child found under the six keys, each followed
        // by its own wrapper children, so a shallower container is always searched before deeper
        // ones.
        fun parseSnapshot(root: JSONObject, barLimit: Int): ChartSnapshot? {
            val containers = buildList {
                add(root)
                listOf("chart", "snapshot", "bridge", "data", "payload", "health").forEach { key ->
                    root.objectValue(key)?.let { child ->
                        add(child)
                        listOf("chart", "snapshot", "bridge", "data", "payload", "health").forEach { nestedKey ->
                            child.objectValue(nestedKey)?.let(::add)
                        }
                    }
                }
            }
            // The first container with any bar array supplies the bars. Duplicate times keep the
            // first candle, bars are sorted by time and cut to the newest barLimit, and an empty
            // result returns null, so the next source is tried.
            val bars = containers
                .firstNotNullOfOrNull { container ->
                    listOf("bars", "candles", "ohlc", "items")
                        .firstNotNullOfOrNull { key -> container.arrayValue(key) }
                }
                ?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        array.optJSONObject(index)?.let(Candle::fromJson)
                    }
                }
                ?.distinctBy { it.time }
                ?.sortedBy { it.time }
                ?.takeLast(barLimit)
                ?.takeIf { it.isNotEmpty() }
                ?: return null

            // The outer loop runs over containers, so a key in a shallower container wins over an
            // earlier-listed key found only deeper.
            fun firstText(vararg keys: String): String {
                for (container in containers) {
                    for (key in keys) {
                        val value = container.optString(key)
                        if (value.isNotBlank() && value != "null") return value
                    }
                }
                return "---"
            }

            // Skips missing, JSON-null and non-numeric or infinite values, and returns 0.0 when no
            // container has a finite number.
            fun firstDouble(vararg keys: String): Double {
                for (container in containers) {
                    for (key in keys) {
                        if (!container.has(key) || container.isNull(key)) continue
                        val value = container.optDouble(key, Double.NaN)
                        if (value.isFinite()) return value
                    }
                }
                return 0.0
            }

            // Returns as soon as a container has the key, using 5 both when the value is
            // unreadable and when no container has it.
            fun firstInt(vararg keys: String): Int {
                for (container in containers) {
                    for (key in keys) {
                        if (container.has(key)) return container.optInt(key, 5)
                    }
                }
                return 5
            }

            return ChartSnapshot(
                symbol = firstText("symbol", "chart_symbol", "chartSymbol"),
                timeframe = firstText("timeframe", "chart_timeframe", "chartTimeframe"),
                bid = firstDouble("bid"),
                ask = firstDouble("ask"),
                digits = firstInt("digits"),
                updatedAt = firstText("updated_at", "updatedAt").takeIf { it != "---" },
                bars = bars
            )
        }

        // Builds candles from dataset rows: each row's features_json supplies the OHLC fields, and
        // the row's own fields fill any gaps.
        fun parseDataset(root: JSONObject?, barLimit: Int): ChartSnapshot? {
            val items = root?.arrayCompat("items") ?: root?.objectCompat("data")?.arrayCompat("items") ?: return null
            val bars = (0 until items.length()).mapNotNull { index ->
                items.optJSONObject(index)?.let { item ->
                    val features = item.objectCompat("features_json") ?: JSONObject()
                    // Copies features through its string form, so adding fields does not change
                    // the parsed row.
                    val merged = JSONObject(features.toString())
                    listOf("time", "timestamp", "open", "high", "low", "close").forEach { key ->
                        if (!merged.has(key) && item.has(key)) merged.put(key, item.opt(key))
                    }
                    // Without a "time" field the row's time_unix, else created_at_unix, is used;
                    // zero or missing leaves the candle without time.
                    if (!merged.has("time")) {
                        val createdAt = item.optLong("time_unix", item.optLong("created_at_unix", 0L))
                        if (createdAt > 0L) merged.put("time", createdAt)
                    }
                    Candle.fromJson(merged)
                }
            }.distinctBy { it.time }.sortedBy { it.time }.takeLast(barLimit)
            if (bars.isEmpty()) return null
            // Symbol, prices and digits come from the first row of the array, with "---", 0.0 and
            // 5 as defaults.
            val latest = items.optJSONObject(0) ?: JSONObject()
            return ChartSnapshot(
                symbol = latest.optString("symbol", "---"),
                timeframe = latest.optString("timeframe", "---"),
                bid = latest.optDouble("bid", 0.0),
                ask = latest.optDouble("ask", 0.0),
                digits = latest.optInt("digits", 5),
                updatedAt = latest.optString("updated_at").takeIf { it.isNotBlank() },
                bars = bars
            )
        }

        // Limits outside 20..300 are clamped, so 500 requests 300 bars and 5 requests 20.
        val sizedLimit = limit.coerceIn(20, 300)
        // listOf evaluates both requests before either is parsed, so the health call is made even
        // when the chart reply would parse; a failed request becomes null and is skipped.
        listOf(
            runCatching { request(cacheBust("api/trading/chart?limit=$sizedLimit")) }.getOrNull(),
            runCatching { request(cacheBust("api/trading/health")) }.getOrNull()
        ).firstNotNullOfOrNull { it?.let { root -> parseSnapshot(root, sizedLimit) } }?.let { return it }

        // Only reached when neither reply yielded bars; a failed dataset request becomes null,
        // which parseDataset treats as no data.
        val dataset = runCatching {
            request(cacheBust("api/trading/ml-dataset?limit=$sizedLimit"))
        }.getOrNull()
        parseDataset(dataset, sizedLimit)?.let { return it }
        return ChartSnapshot()
    }

    suspend fun usdToPhpRate(): ExchangeRateSnapshot {
        // Moves the fetch to the IO dispatcher, so it can be called from the main thread.
        return withContext(Dispatchers.IO) {
            ExchangeRateSnapshot.fetch()
        }
    }

    /**
     * Pages through the symbols endpoint, 500 per page and at most 20 pages, merging quotes by
     * symbol.
     */
    suspend fun marketWatch(): List<MarketQuote> {
        val merged = linkedMapOf<String, MarketQuote>()
        var page = 1
        do {
            val response = request(cacheBust("api/trading/symbols?per_page=500&page=$page"))
            val data = response.objectCompat("data")
            // Tries four array names on the root and then inside "data"; if none is present the
            // page counts as empty and the loop ends.
            val array = response.arrayCompat("items")
                ?: response.arrayCompat("marketWatch")
                ?: response.arrayCompat("market_watch")
                ?: response.arrayCompat("quotes")
                ?: data?.arrayCompat("items")
                ?: data?.arrayCompat("marketWatch")
                ?: data?.arrayCompat("market_watch")
                ?: data?.arrayCompat("quotes")
                ?: JSONArray()
            // A later page's quote for the same symbol replaces the earlier one but keeps its
            // first position in the linked map.
            array.mapObjects(MarketQuote::fromJson).forEach { quote ->
                merged[quote.symbol] = quote
            }
            // Without "total" the default equals the merged size, so paging stops after one page.
            // With total 1200, pages of 500 give 500, then 1000, then 1200, and the loop stops
            // after page 3.
            val total = response.optInt("total", merged.size)
            val hasMore = array.length() > 0 && merged.size < total && page < 20
            page++
        } while (hasMore)
        return merged.values.toList()
    }

    suspend fun positions(): List<Position> {
        val response = request("api/trading/positions")
        val array = response.arrayCompat("items")
            ?: response.objectCompat("data")?.arrayCompat("items")
            ?: JSONArray()
        return array.mapObjects(Position::fromJson)
    }

    suspend fun history(limit: Int = 50): List<Trade> {
        // Unlike chatMessages, the limit is sent as given, without clamping.
        val response = request("api/trading/history?limit=$limit")
        val array = response.arrayCompat("items")
            ?: response.objectCompat("data")?.arrayCompat("items")
            ?: JSONArray()
        return array.mapObjects(Trade::fromJson)
    }

    suspend fun chatMessages(limit: Int = 100): List<ChatMessage> {
        // Clamps to 1..100, so 0 requests 1 message and 250 requests 100.
        val safeLimit = limit.coerceIn(1, 100)
        val response = request("api/chat/messages?limit=$safeLimit")
        val array = response.arrayCompat("items")
            ?: response.objectCompat("data")?.arrayCompat("items")
            ?: JSONArray()
        return array.mapObjects(ChatMessage::fromJson)
    }

    /**
     * Makes the messages and contacts requests one after another; getJSONArray throws
     * JSONException when either reply lacks "items".
     */
    suspend fun chat(): ChatSnapshot {
        val messageResponse = request("api/chat/messages?limit=100")
        val contactResponse = request("api/chat/contacts")
        // The support user is built from the messages reply with fixed online, status and
        // relationship values, and defaults for a missing name or role.
        val support = messageResponse.optJSONObject("support_user")?.let { json ->
            ChatContact(
                id = json.optInt("id"),
                name = json.optString("name", "Zenravia Support"),
                role = json.optString("role", "Admin"),
                isOnline = true,
                status = "support",
                relationship = "support"
            )
        }
        val contacts = contactResponse.getJSONArray("items").mapObjects(ChatContact::fromJson)
            .toMutableList()
        // The support user is put first only when no listed contact has the same id, so it never
        // appears twice.
        if (support != null && contacts.none { it.id == support.id }) contacts.add(0, support)
        val messages = messageResponse.getJSONArray("items").mapObjects(ChatMessage::fromJson)
        return ChatSnapshot(
            messages = messages,
            contacts = contacts,
            supportUser = support,
            aiAutoReplyEnabled = messageResponse.booleanCompat("ai_auto_reply_enabled")
        )
    }

    /**
     * With an attachment the message goes as multipart form data; otherwise as JSON, with
     * recipient_id added only when given.
     */
    suspend fun sendChat(message: String, recipientId: Int?, attachment: ChatUpload? = null) {
        if (attachment != null) {
            sendChatMultipart(message, recipientId, attachment)
            return
        }
        val body = JSONObject().put("message", message)
        recipientId?.let { body.put("recipient_id", it) }
        request("api/chat/messages", "POST", body)
    }

    /**
     * Opens the URL directly, without the session cookie, custom headers or timeouts, and reads
     * the whole body into memory.
     */
    suspend fun downloadChatAttachment(downloadUrl: String): ByteArray = withContext(Dispatchers.IO) {
        URL(downloadUrl).openStream().use { it.readBytes() }
    }

    /**
     * Builds the whole multipart body in memory, then posts it with a fixed length to the chat
     * messages endpoint, with the same cookie handling and error rules as request.
     */
    private suspend fun sendChatMultipart(message: String, recipientId: Int?, attachment: ChatUpload) {
        withContext(Dispatchers.IO) {
            // A random UUID in the boundary makes a collision with the file bytes unlikely.
            val boundary = "Zenravia-${UUID.randomUUID()}"
            // The whole file is read into memory; a null stream from the content resolver becomes
            // ApiException 422.
            val fileBytes = appContext.contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() }
                ?: throw ApiException(422, "Unable to open the selected image.")
            // The size check runs after the full read: 10 * 1024 * 1024 is 10,485,760 bytes, and
            // any larger file throws 422.
            if (fileBytes.size > 10 * 1024 * 1024) throw ApiException(422, "Image must be 10 MB or smaller.")

            val body = ByteArrayOutputStream()
            // Writes one text part as the boundary line, a Content-Disposition header, a blank
            // line, the UTF-8 value and a closing CRLF.
            fun field(name: String, value: String) {
                body.write("--$boundary\r\n".toByteArray())
                body.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
                body.write(value.toByteArray(Charsets.UTF_8))
                body.write("\r\n".toByteArray())
            }
            field("message", message)
            recipientId?.let { field("recipient_id", it.toString()) }

            // Removes quotes, CR and LF, so a file name or MIME type cannot end the quoted value
            // or start a new header line.
            fun safeHeader(value: String): String = value.replace("\"", "").replace("\r", "").replace("\n", "")

            body.write("--$boundary\r\n".toByteArray())
            body.write("Content-Disposition: form-data; name=\"attachment\"; filename=\"${safeHeader(attachment.name)}\"\r\n".toByteArray())
            body.write("Content-Type: ${safeHeader(attachment.mime)}\r\n\r\n".toByteArray())
            body.write(fileBytes)
            // The closing boundary ends with "--", which marks the last part.
            body.write("\r\n--$boundary--\r\n".toByteArray())
            val payload = body.toByteArray()

            val connection = (URL(baseUrl + "api/chat/messages").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = ApiConfig.CONNECT_TIMEOUT_MS
                // Uploads use the separate, longer upload read timeout instead of READ_TIMEOUT_MS.
                readTimeout = ApiConfig.UPLOAD_READ_TIMEOUT_MS
                doOutput = true
                // Fixed-length streaming needs the exact byte count, which is why the body is
                // fully built before the connection is opened.
                setFixedLengthStreamingMode(payload.size)
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("X-Requested-With", "Zenravia-Android")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                session.header()?.let { setRequestProperty("Cookie", it) }
            }
            try {
                connection.outputStream.use { it.write(payload) }
                val status = connection.responseCode
                // Cookies are stored before the status check, so Set-Cookie headers on failed
                // uploads are kept too.
                session.capture(connection.headerFields["Set-Cookie"].orEmpty())
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val response = parseJsonResponse(status, text)
                // Both a non-2xx status and a reply that reports failure throw; unlike request,
                // this exception carries no payload.
                if (status !in 200..299 || !response.responseSucceeded(true)) {
                    throw ApiException(status, response.responseMessage("Image upload failed ($status)."))
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun deleteChat(messageId: Long) {
        request("api/chat/messages/delete", "POST", JSONObject().put("message_id", messageId))
    }

    suspend fun requestChatContact(userId: Int) {
        request("api/chat/contacts/request", "POST", JSONObject().put("user_id", userId))
    }

    suspend fun acceptChatContact(requesterId: Int) {
        request(
            "api/chat/contacts/accept",
            "POST",
            JSONObject().put("requester_id", requesterId)
        )
    }

    /**
     * Uses "&" when the path already has a query, so "api/trading/ml-dataset?limit=1" becomes
     * "api/trading/ml-dataset?limit=1&_ts=<millis>".
     */
    private fun cacheBust(path: String): String {
        val separator = if (path.contains('?')) '&' else '?'
        return "$path${separator}_ts=${System.currentTimeMillis()}"
    }

    /**
     * Every JSON call goes through here: it connects on the IO dispatcher, writes the body, reads
     * the reply, parses it and throws ApiException on failure, always disconnecting at the end.
     */
    private suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL(baseUrl + path.trimStart('/')).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = ApiConfig.CONNECT_TIMEOUT_MS
            readTimeout = ApiConfig.READ_TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("X-Requested-With", "Zenravia-Android")
            session.header()?.let { setRequestProperty("Cookie", it) }
            // Output and the JSON content type are set only when there is a body, so a GET sends
            // no request body.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            // The writer is closed by use, which flushes the JSON text before the response code is
            // read.
            body?.let {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).buffered().use { writer ->
                    writer.write(it.toString())
                }
            }
            val status = connection.responseCode
            // Cookies are captured before the status check, so a failing reply can still update
            // the session.
            session.capture(connection.headerFields["Set-Cookie"].orEmpty())
            // Error replies are read from errorStream, which can be null; a null stream becomes an
            // empty string, which parseJsonResponse handles.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val response = parseJsonResponse(status, text)
            // A 2xx reply that reports failure throws as well, and the parsed reply is attached so
            // callers such as validateKsl can read details from it.
            if (status !in 200..299 || !response.responseSucceeded(true)) {
                throw ApiException(status, response.responseMessage("Server request failed ($status)."), response)
            }
            response
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Turns any reply text into a JSONObject or an ApiException. The order is: empty text, direct
     * JSON, embedded JSON, HTML detection, known status words, then other plain text.
     */
    private fun parseJsonResponse(status: Int, rawText: String): JSONObject {
        // Strips NUL characters and a byte order mark, also when it was decoded as Latin-1.
        val text = rawText
            .replace("\u0000", "")
            .removePrefix("\uFEFF")
            .removePrefix("\u00EF\u00BB\u00BF")
            .trim()

        // An empty 2xx body becomes {"ok": true}; an empty error body throws "No response from the
        // server."
        if (text.isBlank()) {
            return if (status in 200..299) {
                JSONObject().put("ok", true)
            } else {
                throw ApiException(status, "No response from the server.")
            }
        }

        // Direct parsing comes first, so only text that is not pure JSON is scanned for an
        // embedded block.
        parseJsonValue(text)?.let { return it }
        extractEmbeddedJson(text)?.let { return it }

        // Runs only after both parse attempts fail, so a page that carries a parseable JSON block
        // returns that block instead.
        if (text.startsWith("<", ignoreCase = true) || text.contains("<html", ignoreCase = true)) {
            throw ApiException(
                status,
                "The server returned a web page instead of JSON. Check the mobile API route and login session."
            )
        }

        // Known words map to ok true or false, whatever the status, with the original text kept as
        // the message.
        return when (text.lowercase(Locale.ROOT)) {
            "accepted", "success", "queued", "ok", "true", "saved" ->
                JSONObject().put("ok", true).put("message", text)
            "failed", "failure", "error", "false" ->
                JSONObject().put("ok", false).put("message", text)
            else -> {
                // Any other text counts as success on a 2xx status and as an error otherwise, cut
                // to 500 characters either way.
                if (status in 200..299) {
                    JSONObject().put("ok", true).put("message", text.take(500))
                } else {
                    throw ApiException(status, text.take(500))
                }
            }
        }
    }

    /**
     * An object is returned as it is; an array is wrapped, so "[1,2]" becomes {"ok": true,
     * "items": [1,2]}; anything else gives null.
     */
    private fun parseJsonValue(text: String): JSONObject? {
        runCatching { return JSONObject(text) }
        runCatching { return JSONObject().put("ok", true).put("items", JSONArray(text)) }
        return null
    }

    /**
     * Finds the first balanced JSON block that parses; for example "cb({\"a\":1})" yields {"a":1}.
     */
    private fun extractEmbeddedJson(text: String): JSONObject? {
        val opens = charArrayOf('{', '[')
        for (index in text.indices) {
            if (text[index] !in opens) continue
            val opener = text[index]
            val closer = if (opener == '{') '}' else ']'
            // Depth counts only the opener's own bracket type, so brackets of the other type
            // inside the block do not change it.
            var depth = 0
            var inString = false
            var escaped = false
            for (cursor in index until text.length) {
                val character = text[cursor]
                // Characters inside string literals are skipped, with backslash escapes handled,
                // so braces inside quoted text do not change the depth.
                if (inString) {
                    when {
                        escaped -> escaped = false
                        character == '\\' -> escaped = true
                        character == '"' -> inString = false
                    }
                    continue
                }
                when (character) {
                    '"' -> inString = true
                    opener -> depth++
                    closer -> {
                        depth--
                        if (depth == 0) {
                            // If the balanced block does not parse, scanning continues from the
                            // next opening bracket after its start.
                            parseJsonValue(text.substring(index, cursor + 1))?.let { return it }
                            break
                        }
                    }
                }
            }
        }
        return null
    }
}
