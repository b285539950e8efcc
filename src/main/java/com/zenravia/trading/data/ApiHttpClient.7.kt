package com.zenravia.trading.data

import java.util.Locale
import org.json.JSONObject

class ApiHttpClient(
    private val baseUrl: String,
    private val userAgent: String,
    private val postNamespace: String,
    private val controlNamespace: String,
    private val defaultBotId: Int,
    private val storage: AndroidSessionStorage,
    private val json: Json,
    private val probeHost: OkHttpServerUrlProbe,
    private val logger: Logger
) {
    private var cachedDatasetResponse: JSONObject? = null
    private var cachedDatasetResponseAt: Long = 0L
    private var cachedDatasetIdentity: String? = null

    private data class DatasetSignalPayload(
        val signalState: JSONObject?,
        val runtimeState: JSONObject?,
        val rawRoot: JSONObject?,
        val rawSignalState: JSONObject?,
        val rawRuntimeState: JSONObject?,
        val rawMlSignal: JSONObject?
    )

    private fun cacheBust(path: String): String {
        val stamp = System.currentTimeMillis()
        /**
         * Appends with '&' when a query string already exists, else '?'. For example, "/x?a=1"
         * becomes "/x?a=1&embed_cache=<millis>".
         */
        return if (path.contains("?")) "$path&embed_cache=$stamp" else "$path?embed_cache=$stamp"
    }

    /**
     * Returns null without a request when symbol or timeframe is blank, and any request failure
     * also ends as null. Failed lookups are never cached, so the next call tries the network
     * again.
     */
    private suspend fun cachedDatasetRoot(now: Long, symbol: String, timeframe: String): JSONObject? {
        // The cache key is trimmed and upper-cased with Locale.US so that case and spacing don't
        // split entries. For example, " eurusd " and "m5" give "EURUSD|M5".
        val identity = symbol.trim().uppercase(Locale.US) + "|" + timeframe.trim().uppercase(Locale.US)
        // A fresh cached response for the same symbol/timeframe is returned as a copy.
        cachedDatasetResponse
            ?.takeIf { identity == cachedDatasetIdentity && now - cachedDatasetResponseAt < DATASET_CACHE_MS }
            ?.let { return JSONObject(it.toString()) }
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
            // The symbol-specific result is used only if some row matches. Otherwise it is dropped
            // for the wider fallback, which is not checked for the identity.
            request(cacheBust(ChartRoutes.mlDataset(DATASET_WINDOW, symbol, timeframe)))
        }.getOrNull()?.takeIf { containsRequestedIdentity(it) }
            ?: runCatching {
                request(cacheBust(ChartRoutes.mlDataset(DATASET_FALLBACK_WINDOW)))
            }.getOrNull()
        if (root != null) {
            // A copy is stored, and cache hits return a fresh copy, so callers that mutate the
            // result cannot corrupt the cache.
            cachedDatasetResponse = JSONObject(root.toString())
            cachedDatasetResponseAt = now
            cachedDatasetIdentity = identity
        }
        return root
    }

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
        // Rows are ordered by id descending, then by timestamp descending. The first row that
        // passes the filters, the newest, is returned.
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
            // A zero login, blank symbol, timeframe or version on either side acts as a wildcard,
            // so only two known values that differ reject a row.
            if (authority.accountLogin > 0L && rowLogin > 0L && authority.accountLogin != rowLogin) continue
            if (authority.symbol.isNotBlank() && rowSymbol.isNotBlank() && !authority.symbol.equals(rowSymbol, true)) continue
            if (authority.timeframe.isNotBlank() && rowTimeframe.isNotBlank() && !authority.timeframe.equals(rowTimeframe, true)) continue
            val eaVersion = normalizeEaVersion(item.optString("ea_version"))
            // Both versions go through normalizeEaVersion before the case-insensitive comparison.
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
                gateState = item.optString("gate_state", item.optString("bot_gate", item.optString("gate"))).trim(),
                decisionState = normalizePanelDecision(item.optString("decision_state", item.optString("trade_plan_status", item.optString("instruction", "WAIT")))),
                decisionReason = item.optString("reason", item.optString("bot_reason", item.optString("decision_reason"))).trim(),
                lastAction = item.optString("last_action", item.optString("bot_last_action", item.optString("action"))).trim(),
                entryPrice = item.optDouble("entry_price", 0.0),
                stopLoss = item.optDouble("stop_loss", 0.0),
                takeProfit = item.optDouble("take_profit", 0.0),
                createdAt = createdAt,
                createdAtEpochSeconds = createdAtEpochSeconds
            )
        }
        // Null when no candidate array exists or no row passes the filters.
        return null
    }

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
        // Known states collapse to BUY, SELL or WAIT. Other non-blank states are shown with
        // spaces, so "PRICE_OUT_OF_RANGE" becomes "PRICE OUT OF RANGE". A blank state falls back
        // to the normalized instruction.
        val decisionState = when {
            evaluationState.equals("BUY_SIGNAL", ignoreCase = true) -> "BUY"
            evaluationState.equals("SELL_SIGNAL", ignoreCase = true) -> "SELL"
            evaluationState.equals("WAITING", ignoreCase = true) -> "WAIT"
            evaluationState.isNotBlank() -> evaluationState.replace('_', ' ').uppercase(Locale.US)
            else -> instruction
        }
        return KslPanelState(
            scriptName = activeScript.optString("name", activeScript.optString("strategy_name", activeScript.optString("title"))).trim(),
            decisionState = decisionState,
            instruction = instruction,
            waitingReason = kslJson.optString("signalReason", evaluation.optString("waitingReason", evaluation.optString("waiting_reason"))).trim(),
            entryPrice = evaluation.optDouble("entryPrice", evaluation.optDouble("entry_price", 0.0)),
            stopLoss = evaluation.optDouble("stopPrice", evaluation.optDouble("stop_price", 0.0)),
            takeProfit = evaluation.optDouble("targetPrice", evaluation.optDouble("target_price", 0.0)),
            evaluatedAt = evaluation.optLong("evaluatedAt", evaluation.optLong("evaluated_at", 0L))
        )
    }

    data class BotSourceIdentity(
        val accountLogin: Long,
        val eaVersion: String,
        val symbol: String,
        val timeframe: String
    )

    private data class AuditSnapshot(
        val accountLogin: Long,
        val eaVersion: String,
        val symbol: String,
        val timeframe: String,
        val spreadPoints: Int,
        val gateState: String,
        val decisionState: String,
        val decisionReason: String,
        val lastAction: String,
        val entryPrice: Double,
        val stopLoss: Double,
        val takeProfit: Double,
        val createdAt: String,
        val createdAtEpochSeconds: Long
    )

    private data class KslPanelState(
        val scriptName: String = "",
        val decisionState: String = "WAIT",
        val instruction: String = "WAIT",
        val waitingReason: String = "",
        val entryPrice: Double = 0.0,
        val stopLoss: Double = 0.0,
        val takeProfit: Double = 0.0,
        val evaluatedAt: Long = 0L
    )

    class EndpointUnavailableException(path: String) : RuntimeException("${'$'}path endpoint is unavailable on this deployed service.")

    private companion object {
        /**
         * Cached dataset responses are reused for 4 seconds per symbol and timeframe.
         */
        const val DATASET_CACHE_MS = 4000L

        /**
         * Window passed to the symbol-filtered dataset request.
         */
        const val DATASET_WINDOW = 24

        /**
         * Larger window used for the unfiltered fallback request.
         */
        const val DATASET_FALLBACK_WINDOW = 120
    }

}
