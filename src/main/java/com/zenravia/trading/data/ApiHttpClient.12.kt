package com.zenravia.trading.data

import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class ApiHttpClient {

    suspend fun setMobileAutoTradeMode(mode: String): String {
        val normalizedMode = normalizedTradeMode(mode).takeIf { it in setOf("ON", "OFF", "WATCH") }
            ?: throw IllegalArgumentException("Invalid AutoTrade mode.")
        val body = JSONObject().put("mode", normalizedMode)
            .put("auto_trade_mode", normalizedMode)
            .put("enabled", normalizedMode != "OFF")
        val response = try {
            request("api/trading/mobile-order-control", "POST", body)
        } catch (error: Throwable) {
            // Retry through the generic mobile command endpoint when the error allows it.
            if (!shouldTryMobileFallback(error)) throw error
            // Copies the body so the fallback-only keys are added to a separate object, not to the
            // one already sent.
            val fallback = JSONObject(body.toString())
                .put("command_type", "AUTO_TRADE")
                .put("mobile_command_type", "AUTO_TRADE")
                .put("action", normalizedMode)
            request("api/trading/mobile-command", "POST", fallback)
        }
        return responseMessage(response, "AutoTrade mode request sent: $normalizedMode. Waiting for MT5 confirmation.")
    }

    suspend fun submitManualTrade(side: String, symbol: String, chartRevision: Long): MobileCommandReceipt {
        val action = side.trim().uppercase(Locale.US).takeIf { it in setOf("BUY", "SELL") }
            ?: throw IllegalArgumentException("Invalid manual trade action.")
        return sendMobileCommand("TRADE", action, symbol = symbol, chartRevision = chartRevision)
    }

    suspend fun cancelOrder(symbol: String, closePositions: Boolean, chartRevision: Long): MobileCommandReceipt {
        // The same value serves as both the command type and the action.
        val action = if (closePositions) "CLOSE_POSITIONS" else "CANCEL_PENDING"
        return sendMobileCommand(action, action, symbol = symbol, chartRevision = chartRevision)
    }

    suspend fun selectMobileSymbol(symbol: String): MobileCommandReceipt =
        sendMobileCommand("SELECT_SYMBOL", "SELECT_SYMBOL", symbol = symbol)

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
        // The server's command_nonce is preferred, then mobile_command_nonce, then the local clock
        // value sent in the request.
        return MobileCommandReceipt(
            nonce = response.optLong("command_nonce", response.optLong("mobile_command_nonce", nonce)),
            message = responseMessage(response, "$normalizedTimeframe requested. Waiting for MT5 confirmation.")
        )
    }

    suspend fun timeframeState(): TimeframeSyncState =
        parseTimeframeStateResponse(request(cacheBust("api/trading/timeframe-state")))

    private fun parseHealthResponse(root: JSONObject, bot: BotStatus): Health {
        val envelope = healthEnvelope(root)
        val data = objectCompat(envelope, "data")
        val health = healthData(root)
        val identity = currentBridgeHeaderIdentity(envelope)
        val enriched = JSONObject(health.toString())
        // Lookups search these objects in this order, so health wins over envelope, then data,
        // then root. A missing data object is dropped.
        val allObjects = listOfNotNull(health, envelope, data, root)
        // "---" marks an unknown value. The bridge header identity is tried next, then the JSON
        // fields.
        val chartSymbol = bot.symbol.takeIf { it != "---" }
            ?: identity.symbol.ifBlank { firstText(allObjects, "chart_symbol", "chartSymbol", "symbol") }
        val chartTimeframe = bot.timeframe.takeIf { it != "---" }
            ?: identity.timeframe.ifBlank { firstText(allObjects, "chart_timeframe", "chartTimeframe", "timeframe") }
        // A latency of zero or below falls through to the JSON value, and finally to 0.
        val latency = bot.latencyMs.takeIf { it > 0 } ?: firstInt(allObjects, "latency", "execution_latency_ms") ?: 0
        val updatedAt = bot.updatedAt ?: firstText(allObjects, "updated_at", "updatedAt", "bridge_updated_at")
        enriched.put("chart_symbol", chartSymbol)
        enriched.put("chart_timeframe", chartTimeframe)
        enriched.put("latency", latency)
        enriched.put("updated_at", updatedAt)
        enriched.put("is_stale", bot.isStale)
        enriched.put("live", bot.live)
        enriched.put("source_mode", firstText(allObjects, "source_mode", "sourceMode", "source").ifBlank { "bridge" })
        enriched.put("account_login", identity.accountLogin.takeIf { it > 0L } ?: 0L)
        enriched.put("account_server", firstText(allObjects, "account_server", "accountServer"))
        enriched.put("account_currency", bot.accountCurrency.ifBlank { firstText(allObjects, "account_currency", "accountCurrency") })
        firstDouble(allObjects, "balance", "account_balance", "accountBalance")?.let { enriched.put("balance", it) }
        firstDouble(allObjects, "equity", "account_equity", "accountEquity")?.let { enriched.put("equity", it) }
        firstDouble(allObjects, "free_margin", "freeMargin")?.let { enriched.put("free_margin", it) }
        firstDouble(allObjects, "margin_level", "marginLevel")?.let { enriched.put("margin_level", it) }
        firstInt(allObjects, "open_positions", "openPositions")?.let { enriched.put("open_positions", it) }
        return Health.fromJson(enriched)
    }

    private fun firstText(objects: List<JSONObject>, vararg keys: String): String {
        for (source in objects) {
            for (key in keys) {
                val value = source.optString(key).trim()
                // A stored JSON null can come back from optString as the text "null", so that text
                // is treated as absent and the search moves on.
                if (value.isNotEmpty() && value != "null") return value
            }
        }
        return ""
    }

    private fun firstDouble(objects: List<JSONObject>, vararg keys: String): Double? {
        for (source in objects) {
            for (key in keys) {
                if (source.has(key) && !source.isNull(key)) {
                    val value = source.optDouble(key, Double.NaN)
                    // NaN and infinite values are skipped so a later key or object can still
                    // supply a usable number.
                    if (!value.isInfinite() && !value.isNaN()) return value
                }
            }
        }
        return null
    }

    private fun firstInt(objects: List<JSONObject>, vararg keys: String): Int? {
        for (source in objects) {
            for (key in keys) {
                if (source.has(key) && !source.isNull(key)) return source.optInt(key)
            }
        }
        return null
    }

    private fun parseTimeframeStateResponse(root: JSONObject?): TimeframeSyncState {
        // A null response yields a default state rather than failing.
        if (root == null) return TimeframeSyncState()
        val envelope = healthEnvelope(root)
        val data = objectCompat(envelope, "data")
        val health = healthData(root)
        // The first object found wins. Snake_case is tried before camelCase, and envelope before
        // data before health.
        val state = objectCompat(envelope, "timeframe_state")
            ?: objectCompat(envelope, "timeframeState")
            ?: data?.let { objectCompat(it, "timeframe_state") }
            ?: data?.let { objectCompat(it, "timeframeState") }
            ?: objectCompat(health, "timeframe_sync")
            ?: objectCompat(health, "timeframeSync")
            ?: objectCompat(health, "chart_state")
            ?: objectCompat(health, "chartState")
            ?: envelope.takeIf {
                it.has("confirmed_timeframe") || it.has("requested_timeframe") ||
                    it.has("confirmed_symbol") || it.has("revision")
            }
        return TimeframeSyncState.fromJson(state)
    }

    private fun firstLongCompat(root: JSONObject, vararg keys: String): Long? {
        val objects = mutableListOf<JSONObject>()
        objects += root
        val nestedKeys = listOf(
            "health_state", "healthState", "data", "health", "signalState", "signal_state", "bridge", "payload",
            "snapshot", "trading", "timeframe_sync", "timeframeSync", "chart_state", "chartState",
            "timeframe_state", "timeframeState"
        )
        // Collects root plus nested objects up to two levels deep, such as root.data.health, but
        // no deeper.
        nestedKeys.forEach { key ->
            objectCompat(root, key)?.let { nested ->
                objects += nested
                nestedKeys.forEach { nestedKey -> objectCompat(nested, nestedKey)?.let(objects::add) }
            }
        }
        // Duplicate objects, compared by their serialized text, are searched only once. Only
        // positive results count. For example, "0" or -1 is skipped, and " 42 " gives 42.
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

}
