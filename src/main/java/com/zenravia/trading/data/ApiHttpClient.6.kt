package com.zenravia.trading.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ApiHttpClient {
    private var cachedExactBotResponse: JSONObject? = null
    private var cachedExactBotResponseAt: Long = 0L
    private var cachedAuditResponse: JSONObject? = null
    private var cachedAuditResponseAt: Long = 0L

    private fun normalizeRowKey(key: String): String = key.lowercase(Locale.US).replace("_", "").replace("-", "")

    private fun looksLikeRow(value: JSONObject): Boolean {
        val keys = value.keys().asSequence().map(::normalizeRowKey).toSet()
        return keys.any {
            it in setOf("featuresjson", "features", "featurejson", "payloadjson", "bridgepayload", "signalstate", "signalpayload", "executionstate")
        }
    }

    // Walks objects, arrays and JSON text held in strings, collecting row-like objects under a de-duplication key.
    private fun visitRows(collector: MutableMap<String, JSONObject>, raw: Any?, depth: Int = 0) {
        // Strings are decoded and walked too, so the depth cap also bounds JSON nested inside
        // string fields. Deeper content and nulls are skipped silently.
        if (depth > 10 || raw == null || raw == JSONObject.NULL) return
        when (raw) {
            is JSONObject -> {
                if (looksLikeRow(raw)) {
                    // The hash of the full text keeps rows that share id, symbol and timeframe but
                    // differ in content. A missing id becomes "0". Identical objects reached twice
                    // collapse to one entry.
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
        val markers = setOf("tradeplanstatus", "tradeplansureprofit", "botgate", "botreason", "botlastaction", "botautotrade", "effectiveautotrademode", "botinputsettings")
        // At least two markers must match, and suffix matching lets prefixed keys count. For
        // example, "bot_gate" plus "botReason" gives 2 and passes, while "botgate" alone fails.
        return markers.count { marker -> keys.any { it == marker || it.endsWith(marker) } } >= 2
    }

    private fun findSignalState(value: JSONObject, depth: Int = 0): JSONObject? {
        if (depth > 8) return null
        // The named containers win over the heuristic, and the first key in this order that yields
        // an object is returned.
        listOf("signal_state", "signalState", "signal_payload", "signalPayload", "execution_state", "executionState", "ea_snapshot", "eaSnapshot", "bot_payload", "botPayload")
            .forEach { key ->
                objectCompat(value, key)?.let { return it }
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

    private fun datasetSignalPayload(row: JSONObject): DatasetSignalPayload? {
        val candidates = buildList {
            listOf("features_json", "features", "feature_json", "payload_json", "payload", "bridge_payload", "bridgePayload", "snapshot")
                .forEach { key -> (objectCompat(row, key) ?: decodeJsonObject(row.opt(key)))?.let { add(it) } }
            // The row itself goes last, so a nested payload is preferred over top-level fields.
            add(row)
        }
        val features = candidates.firstOrNull { findSignalState(it) != null } ?: return null
        val signalState = findSignalState(features) ?: return null
        val health = objectCompat(features, "health")
            ?: objectCompat(features, "health_state")
            ?: objectCompat(features, "healthState")
            ?: objectCompat(row, "health")
            ?: JSONObject()
        return DatasetSignalPayload(features, signalState, health)
    }

    private fun healthEnvelope(json: JSONObject): JSONObject =
        objectCompat(json, "health_state") ?: objectCompat(json, "healthState") ?: json

    private fun healthData(json: JSONObject): JSONObject {
        val envelope = healthEnvelope(json)
        // Lookup order: envelope "health", then envelope "data.health", then the root "health".
        return objectCompat(envelope, "health") ?: objectCompat(envelope, "data")?.let { objectCompat(it, "health") } ?: objectCompat(json, "health") ?: JSONObject()
    }

    private suspend fun cachedExactBotRoot(now: Long): JSONObject? {
        // Hits within 4 s return a copy, so callers cannot mutate the cached object.
        cachedExactBotResponse
            ?.takeIf { now - cachedExactBotResponseAt < 4_000L }
            ?.let { return JSONObject(it.toString()) }

        // Any failure, including a non-object body, yields null and leaves the earlier cache entry
        // in place.
        return runCatching { request(cacheBust("api/trading/health")) as JSONObject }
            .onSuccess {
                cachedExactBotResponse = JSONObject(it.toString())
                cachedExactBotResponseAt = now
            }
            .getOrNull()
    }

    private suspend fun cachedAuditRoot(now: Long): JSONObject? {
        // Same pattern as the health cache, with a 12 s window.
        cachedAuditResponse
            ?.takeIf { now - cachedAuditResponseAt < 12_000L }
            ?.let { return JSONObject(it.toString()) }

        return runCatching { request(cacheBust("api/trading/journal?mode=audit")) as JSONObject }
            .onSuccess {
                cachedAuditResponse = JSONObject(it.toString())
                cachedAuditResponseAt = now
            }
            .getOrNull()
    }
}
