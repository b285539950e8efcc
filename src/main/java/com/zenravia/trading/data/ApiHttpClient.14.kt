package com.zenravia.trading.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class ApiHttpClient {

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
        // The timeframe is checked only for SELECT_TIMEFRAME. Other commands may send it blank.
        require(
            commandType != "SELECT_TIMEFRAME" ||
                cleanedTimeframe in setOf("M1", "M5", "M15", "M30", "H1", "H4", "D1")
        ) { "Invalid MT5 timeframe." }

        val nonce = System.currentTimeMillis()
        val commandId = UUID.randomUUID().toString()
        // Each value is written under both the generic and the mobile-prefixed key, so either
        // route can read the same payload. The trade action is left empty unless the command is
        // TRADE.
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
            request("api/trading/mobile-command", "POST", payload)
        } catch (error: Throwable) {
            if (shouldTryMobileFallback(error)) {
                request("api/trading/mobile-order-control", "POST", payload)
            } else {
                throw error
            }
        }
        // Accepts the response whether or not it is wrapped in a "data" object.
        val data = json.objectCompat("data") ?: json
        // Prefers the mobile nonce, then the generic one, then the nonce sent. A zero or negative
        // echo is replaced below.
        val responseNonce = data.optLong("mobile_command_nonce", data.optLong("command_nonce", nonce))
        val defaultMessage = when (commandType) {
            "CLOSE_POSITIONS" -> "Close request sent for Acme-owned $cleanedSymbol positions. Waiting for MT5 confirmation."
            "SELECT_TIMEFRAME" -> "$cleanedTimeframe timeframe request sent. Waiting for MT5 confirmation."
            "TRADE" -> "$action request sent for $cleanedSymbol. Waiting for MT5 confirmation."
            "CANCEL_PENDING" -> "Cancel request sent for $cleanedSymbol. Waiting for MT5 confirmation."
            else -> "$cleanedSymbol chart request sent. Waiting for MT5 confirmation."
        }
        return MobileCommandReceipt(
            responseNonce.takeIf { it > 0L } ?: nonce,
            data.responseMessage(defaultMessage)
        )
    }

    /**
     * Only an ApiException can trigger the fallback. Network and other errors are rethrown. A
     * matching status code or message text, such as "endpoint" or "not found", counts as a missing
     * route.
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

    suspend fun chart(limit: Int = 160): ChartSnapshot {
        // Keeps the request within 20 to 300 bars. For example, 500 becomes 300 and 5 becomes 20.
        val bounded = limit.coerceIn(20, 300)
        // Try the live chart and health responses first, then fall back to the ML dataset.
        val live = listOfNotNull(
            runCatching { request(cacheBust(ChartRoutes.chart(bounded))) }.getOrNull(),
            runCatching { request(cacheBust("api/trading/health")) }.getOrNull()
        ).firstNotNullOfOrNull { parseChartSnapshot(it, bounded) }
        if (live != null) return live

        val dataset = runCatching { request(cacheBust(ChartRoutes.mlDataset(bounded))) }.getOrNull()
        // Returns an empty snapshot instead of throwing when every source fails.
        return parseDatasetChart(dataset, bounded) ?: ChartSnapshot()
    }

    // Reads a JSON object that may also arrive as a serialized string.
    private fun objectValue(source: JSONObject, key: String): JSONObject? {
        source.optJSONObject(key)?.let { return it }
        val raw = source.optString(key).trim()
        // Only bracketed strings are parsed. Malformed text yields null instead of throwing.
        if (raw.startsWith("{") && raw.endsWith("}")) {
            return runCatching { JSONObject(raw) }.getOrNull()
        }
        return null
    }

    // Reads a JSON array that may also arrive as a serialized string.
    private fun arrayValue(source: JSONObject, key: String): JSONArray? {
        source.optJSONArray(key)?.let { return it }
        val raw = source.optString(key).trim()
        if (raw.startsWith("[") && raw.endsWith("]")) {
            return runCatching { JSONArray(raw) }.getOrNull()
        }
        return null
    }

}
