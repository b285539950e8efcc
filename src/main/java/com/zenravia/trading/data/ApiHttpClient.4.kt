package com.zenravia.trading.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Helpers that read bot status responses: they gather matching source objects, pick text, numbers,
// booleans and arrays from them, and detect whether a payload carries explicit EA signal state.
// Members used here but declared elsewhere in this class:
// private fun parseBotStatusResponseNormalized(value: String): String
// private fun containsExplicitEaSignalStateVisit(explicitContainerNames: Set<String>, executionKeys: Set<String>, client: ApiHttpClient, source: JSONObject, depth: Int): Boolean
class ApiHttpClient {
    private data class BotJsonNode(
        val path: String,
        val value: JSONObject,
    )

    private companion object {
        fun parseBotStatusResponseSectionSources(
            signalObjects: List<BotJsonNode>,
            uniqueObjects: List<BotJsonNode>,
            vararg names: String,
        ): List<JSONObject> {
            val normalizedNames = names.map { parseBotStatusResponseNormalized(it) }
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

        fun parseBotStatusResponseTextFrom(
            allSources: List<JSONObject>,
            keys: List<String>,
            sources: List<JSONObject> = allSources,
            fallback: String = "---",
        ): String {
            sources.forEach { source ->
                keys.forEach { key ->
                    if (source.has(key) && !source.isNull(key)) {
                        val value = source.opt(key)?.toString()?.trim().orEmpty()
                        // A value that reads "null" as text counts as absent, and the next key is
                        // tried.
                        if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
                            return value
                        }
                    }
                }
                // The suffix match is used only for keys at least 8 characters long once
                // normalized, so short keys cannot match unrelated keys that happen to end with
                // them. Exact keys and then suffix matches are tried within one source before
                // moving to the next, so source order outranks key order.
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
                        // NaN or infinite values, including the strings "NaN" and "Infinity", are
                        // skipped in favour of later keys.
                        if (numeric != null && !numeric.isInfinite() && !numeric.isNaN()) {
                            return numeric
                        }
                    }
                }
            }
            return fallback
        }

        fun parseBotStatusResponseIntFrom(
            allSources: List<JSONObject>,
            keys: List<String>,
            sources: List<JSONObject> = allSources,
            fallback: Int = 0,
        ): Int = parseBotStatusResponseNumberFrom(allSources, keys, sources, fallback.toDouble()).toInt()

        fun parseBotStatusResponseBoolFrom(
            allSources: List<JSONObject>,
            keys: List<String>,
            sources: List<JSONObject> = allSources,
            fallback: Boolean = false,
        ): Boolean {
            sources.forEach { source ->
                keys.forEach { key ->
                    if (source.has(key) && !source.isNull(key)) {
                        // The first present, non-null key decides the result, even when
                        // booleanCompat falls back; later keys are never consulted.
                        return source.booleanCompat(key, fallback)
                    }
                }
            }
            return fallback
        }

        fun parseBotStatusResponseIsBotInputArray(array: JSONArray): Boolean {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val hasKey = item.has("key") || item.has("id") || item.has("name") || item.has("inputKey")
                val hasValue = item.has("value") || item.has("currentValue")
                // One qualifying item is enough; non-object items are skipped, and an empty array
                // yields false.
                if (hasKey && hasValue) return true
            }
            return false
        }

        fun parseBotStatusResponseIsActivityLogArray(array: JSONArray): Boolean {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                if (item.has("message") || item.has("detail") || item.has("text")) {
                    return true
                }
            }
            return false
        }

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

        fun parseBotStatusResponseInputNumber(
            normalizedBotInputSettings: JSONArray,
            key: String,
            fallback: Double = 0.0,
        ): Double {
            for (index in 0 until normalizedBotInputSettings.length()) {
                val item = normalizedBotInputSettings.optJSONObject(index) ?: continue
                // The key is taken from "key", then "id", then "name"; the match ignores case.
                val itemKey = item.optString("key", item.optString("id", item.optString("name")))
                if (!itemKey.equals(key, ignoreCase = true)) continue
                // The first matching input decides, even if its value is not numeric.
                return item.opt("value")?.toString()?.trim()?.toDoubleOrNull() ?: fallback
            }
            return fallback
        }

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
            val executionMatches = executionKeys.count { executionKey ->
                keys.any { it == executionKey || it.endsWith(executionKey) }
            }
            val hasIdentity = keys.any { it == "eaversion" || it == "symbol" || it == "timeframe" }
            return hasIdentity && executionMatches >= 2
        }
    }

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

        return containsExplicitEaSignalStateVisit(explicitContainerNames, executionKeys, this, root, 0)
    }

    // Unwraps HTML-escaped, backslash-escaped or JSON-quoted object payloads, up to four quoting levels.
    private fun containsExplicitEaSignalStateDecodeObject(raw: Any?): JSONObject? {
        if (raw is JSONObject) return raw
        var value = (raw?.toString()?.trim() ?: "")
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("&amp;", "&")
        for (attempt in 0 until 4) {
            if (value.startsWith("{") && value.endsWith("}")) {
                runCatching { JSONObject(value) }.getOrNull()?.let { return it }
                if (value.contains("\\\"")) {
                    // Escaped quotes are restored before doubled backslashes, so a \\ pair is not
                    // consumed by the quote step.
                    value = value.replace("\\\"", "\"").replace("\\\\", "\\")
                    runCatching { JSONObject(value) }.getOrNull()?.let { return it }
                }
                // Text that is wrapped in braces but still cannot be parsed is given up on here,
                // with no further unwrapping.
                return null
            }
            if (!value.startsWith("\"") || !value.endsWith("\"")) return null
            // Each pass strips one level of JSON string quoting by parsing the text as a
            // one-element array. For example, the quoted text "{\"a\":1}" becomes {"a":1}, which
            // the next pass parses. If parsing fails, the value stays unchanged and the loop ends
            // after four passes with null.
            value = runCatching { JSONArray("[$value]").optString(0) }.getOrDefault(value)
        }
        return null
    }
}
