package com.zenravia.trading.data

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt: it shows one section of the ApiHttpClient class. The section covers
// bridge header identity, matching a bot's source against the current bridge, normalising EA
// versions and panel decisions, timeframe lengths, and decoding JSON objects and arrays from raw values.
// Members used here that are declared in other sections of the class:
// private fun containsExplicitEaSignalStateNormalized(value: String): String
// private fun containsExplicitEaSignalStateDecodeObject(client: ApiHttpClient, raw: Any?): JSONObject?
// private fun containsExplicitEaSignalStateLooksLikeEaState(executionKeys: Set<String>, source: JSONObject): Boolean
// private fun datasetRowsVisit(found: LinkedHashMap<String, JSONObject>, client: ApiHttpClient, raw: Any?, depth: Int)
// private data class BotSourceIdentity(accountLogin, symbol, timeframe, eaVersion, updatedAtEpochSeconds)
class ApiHttpClient {

    private fun containsExplicitEaSignalStateVisit(
        explicitContainerNames: Set<String>,
        executionKeys: Set<String>,
        source: JSONObject,
        depth: Int
    ): Boolean {
        // The depth cap bounds recursion through nested objects and through strings that decode
        // into further objects.
        if (depth > 8) return false
        if (containsExplicitEaSignalStateLooksLikeEaState(executionKeys, source)) return true
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = source.opt(key)
            val normalizedKey = containsExplicitEaSignalStateNormalized(key)
            val objectValue = when (value) {
                is JSONObject -> value
                is String -> containsExplicitEaSignalStateDecodeObject(this, value)
                else -> null
            }
            if (normalizedKey in explicitContainerNames &&
                objectValue != null &&
                containsExplicitEaSignalStateLooksLikeEaState(executionKeys, objectValue)
            ) return true
            // The search recurses into every object value, whether or not its key is one of the
            // explicit container names.
            if (objectValue != null &&
                containsExplicitEaSignalStateVisit(explicitContainerNames, executionKeys, objectValue, depth + 1)
            ) return true
            if (value is JSONArray) {
                for (index in 0 until value.length()) {
                    val item = value.opt(index)
                    val itemObject = when (item) {
                        is JSONObject -> item
                        is String -> containsExplicitEaSignalStateDecodeObject(this, item)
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

    internal fun parseBridgeEpochSeconds(value: String?): Long {
        val clean = value?.trim().orEmpty()
        // "---" is the bridge placeholder for an empty value, and like a blank it yields 0.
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
                // The parsed text carries no zone, so it is read as UTC.
                return LocalDateTime.parse(clean, format).toEpochSecond(ZoneOffset.UTC)
            } catch (error: DateTimeParseException) {
                // try the next format
            }
        }
        return 0L
    }

    private fun currentBridgeHeaderIdentity(root: JSONObject): BotSourceIdentity {
        fun firstText(containers: List<JSONObject>, vararg keys: String): String {
            for (container in containers) {
                for (key in keys) {
                    val text = container.optString(key).trim()
                    // optString gives "" for a missing key, and a JSON null reads as the text
                    // "null", so both count as absent.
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
                        // Zero, negative and non-numeric values are skipped, so the search moves
                        // on to the next key or container.
                        if (number != null && number > 0L) return number
                    }
                }
            }
            return 0L
        }

        val containers = buildList {
            add(root)
            // Both snake_case and camelCase wrappers are searched, in this order.
            for (key in listOf("health_state", "healthState", "data", "bridge", "payload", "snapshot", "trading")) {
                val nested = objectCompat(root, key)
                if (nested != null) {
                    add(nested)
                    objectCompat(nested, "health")?.let { add(it) }
                    objectCompat(nested, "data")?.let { data ->
                        add(data)
                        objectCompat(data, "health")?.let { add(it) }
                    }
                }
            }
            objectCompat(root, "health")?.let { add(it) }
        }.distinctBy { it.toString() }

        val quoteTime = firstPositiveLong(containers, "quote_time_msc", "quoteTimeMsc")
        val updatedAt = firstText(containers, "updated_at", "updatedAt", "bridge_updated_at", "bridgeUpdatedAt")
        return BotSourceIdentity(
            firstPositiveLong(containers, "accountLogin", "account_login"),
            firstText(containers, "symbol", "chartSymbol", "chart_symbol"),
            firstText(containers, "timeframe", "chartTimeframe", "chart_timeframe"),
            firstText(containers, "ea_version", "eaVersion"),
            if (quoteTime > 0L) {
                // Quote time wins over updated_at. It uses the same millisecond rule as
                // parseBridgeEpochSeconds, so 1_700_000_000_123 becomes 1_700_000_000.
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
        // An unparseable or missing bot timestamp gives 0, so the header time is used instead.
        val updatedAt = parseBridgeEpochSeconds(bot.updatedAt).takeIf { it > 0L } ?: header.updatedAtEpochSeconds
        // The account login always comes from the bridge header, because BotStatus supplies none
        // here.
        return BotSourceIdentity(header.accountLogin, symbol, timeframe, eaVersion, updatedAt)
    }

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
        // Any compared field that differs rejects the candidate before the 30-second staleness
        // check and the field-count rule.
        if (comparisons.any { !it }) return false
        // A candidate more than 30 seconds older than the authority is stale.
        if (authority.updatedAtEpochSeconds > 0L && candidate.updatedAtEpochSeconds > 0L &&
            candidate.updatedAtEpochSeconds + 30L < authority.updatedAtEpochSeconds
        ) return false
        // This is reached only when no field could be compared on both sides, so the caller
        // decides whether a missing authority counts as a match.
        if (comparisons.isEmpty()) return allowMissingAuthority
        val accountWasCompared = authority.accountLogin > 0L && candidate.accountLogin > 0L
        // Without a matching account login, at least two of symbol, timeframe and EA version must
        // agree. A lone symbol match is not enough to treat the candidate as the current bridge.
        return accountWasCompared || comparisons.size >= 2
    }

    // Resets the execution fields so the panel waits for a verified MT5 signal state.
    private fun withoutUnverifiedExecutionState(status: BotStatus): BotStatus {
        // With openAllowed false and awaitingVerifiedState true, no trade can open until a
        // verified state replaces this status.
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

    private fun normalizeEaVersion(value: String): String {
        val clean = value.trim().removePrefix("V").removePrefix("v").trim()
        // For example, "V1.20" becomes "1.20". The texts "null" and "---" become "" so that
        // version comparisons skip them.
        return clean.takeUnless { it.equals("null", ignoreCase = true) || it == "---" } ?: ""
    }

    private fun normalizePanelDecision(value: String): String {
        // For example, "buy-confirmed" becomes "BUY_CONFIRMED" and then maps to "BUY".
        val clean = value.trim().uppercase(Locale.US).replace('-', '_').replace(' ', '_')
        return when {
            clean in setOf("BUY", "BUY_SIGNAL", "BUY_CONFIRMED") -> "BUY"
            clean in setOf("SELL", "SELL_SIGNAL", "SELL_CONFIRMED") -> "SELL"
            // BUY and SELL sets are checked first, so a value like "BUY_BLOCKED" falls through to
            // BLOCK.
            clean.contains("BLOCK") -> "BLOCK"
            // Unrecognised values come back in upper case with underscores turned to spaces, so
            // "partial-fill" becomes "PARTIAL FILL".
            clean in setOf("WAIT", "WAITING", "KSL_EVAL", "NO_SIGNAL", "NONE", "IDLE", "") -> "WAIT"
            else -> clean.replace('_', ' ')
        }
    }

    private fun timeframeSeconds(timeframe: String): Long {
        // An unknown timeframe is treated as M1. MN1 is counted as 30 days.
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
        repeat(4) {
            if (text.startsWith("{") && text.endsWith("}")) {
                runCatching { JSONObject(text) }.getOrNull()?.let { return it }
                // This fallback strips one level of backslash escaping that was left outside any
                // JSON string quoting.
                if (text.contains("\\\"")) {
                    text = text.replace("\\\"", "\"").replace("\\\\", "\\")
                    runCatching { JSONObject(text) }.getOrNull()?.let { return it }
                }
                // Text in braces that still fails to parse gives null at once, with no further
                // unquoting passes.
                return null
            }
            if (!text.startsWith("\"") || !text.endsWith("\"")) return null
            // Each pass strips one layer of JSON string quoting by parsing the text as the single
            // element of an array. For example "\"{\\\"a\\\":1}\"" becomes {"a":1}. If that parse
            // fails the text stays unchanged, so the remaining passes end in null.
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

    private fun datasetRows(root: JSONObject?): List<JSONObject> {
        if (root == null) return emptyList()
        // Rows are keyed by datasetRowsVisit, so a duplicate key keeps one row in the order it was
        // first found.
        val found = LinkedHashMap<String, JSONObject>()
        datasetRowsVisit(found, this, root, 0)
        return found.values.toList()
    }
}
