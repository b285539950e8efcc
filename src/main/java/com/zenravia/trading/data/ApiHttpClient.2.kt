package com.zenravia.trading.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Helpers for parsing bot-status JSON responses: they decode embedded JSON strings,
// collect nested objects and arrays with their paths, normalise key names, and
// compute an execution score for a node.
class ApiHttpClient {
    private data class JsonNode(
        val path: String,
        val value: JSONObject,
    )

    private data class JsonArrayNode(
        val path: String,
        val value: JSONArray,
    )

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
            if (text.startsWith("[") && text.endsWith("]")) {
                runCatching { JSONArray(text) }
                    .getOrNull()
                    ?.let { return it }
                // Handles a bracketed array whose inner quotes are still backslash-escaped but
                // that has no outer quotes to unwrap.
                if (text.contains("\\\"")) {
                    val unescaped = text.replace("\\\"", "\"").replace("\\\\", "\\")
                    runCatching { JSONArray(unescaped) }
                        .getOrNull()
                        ?.let { return it }
                }
                // Bracketed text that fails both parses gives null at once rather than using the
                // remaining passes.
                return null
            }
            if (text.startsWith("\"") && text.endsWith("\"")) {
                // Parsing the quoted text as the only element of an array undoes one layer of JSON
                // string escaping. If that fails, the text is kept and the loop retries it until
                // the four passes are used up.
                text = runCatching { JSONArray("[${text}]").optString(0) }.getOrElse { text }
                return@repeat
            }
            return null
        }
        return null
    }

    private fun parseBotStatusResponseCollectJson(
        source: JSONObject,
        path: String,
        depth: Int,
        objects: MutableList<JsonNode>,
        arrays: MutableList<JsonArrayNode>,
    ) {
        // The root is expected at depth 0, so objects nested more than eight levels below it are
        // neither recorded nor scanned.
        if (depth > 8) return
        // The parent is recorded before its children, so the list is in pre-order.
        objects += JsonNode(path = path, value = source)
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val child = source.opt(key)
            when (child) {
                is JSONObject -> parseBotStatusResponseCollectJson(child, "$path.$key", depth + 1, objects, arrays)
                is JSONArray -> {
                    // Arrays are recorded even when empty or holding no objects.
                    arrays += JsonArrayNode(path = "$path.$key", value = child)
                    for (index in 0 until child.length()) {
                        val item = child.opt(index)
                        when (item) {
                            is JSONObject -> parseBotStatusResponseCollectJson(item, "$path.$key[$index]", depth + 1, objects, arrays)
                            is String -> {
                                parseBotStatusResponseDecodeObject(item)?.let {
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
                    parseBotStatusResponseDecodeObject(child)?.let {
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
     * Locale.US keeps lowercasing independent of the device locale. For example,
     * "Trade_Plan-Status" becomes "tradeplanstatus".
     */
    private fun parseBotStatusResponseNormalized(value: String): String =
        value.lowercase(Locale.US).replace("_", "").replace("-", "")

    /**
     * A missing key, a JSON null, a blank string and the string "null" all count as absent. Any
     * other value, including false, 0 or an empty object, counts as present.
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
        // Snake and camel variants are scored separately, so an object carrying both of them earns
        // the weight twice.
        weightedKeys.forEach { (key, value) ->
            if (parseBotStatusResponseHasRealValue(source, key)) score += value
        }
        val normalizedKeys = source.keys().asSequence().map(::parseBotStatusResponseNormalized).toList()
        // These checks look only at key presence and allow a suffix match. A key
        // "trade_plan_status" therefore earns 14 above and 14 again here, for 28, and
        // "xTradePlanStatus" still matches.
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "trade_plan_status", "tradePlanStatus")) score += 14
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "bot_gate", "botGate")) score += 12
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "bot_reason", "botReason")) score += 12
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "bot_last_action", "botLastAction")) score += 8
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "effective_auto_trade_mode", "effectiveAutoTradeMode")) score += 8
        if (parseBotStatusResponseExecutionScoreHasKeyLike(normalizedKeys, "bot_input_settings", "botInputSettings")) score += 18

        // Path bonuses outweigh most key weights. For example, a node at
        // ".signal_state.trade_plan" gets 100 + 20 from its path alone.
        val path = parseBotStatusResponseNormalized(node.path)
        if (path.contains("signalstate")) score += 100
        if (path.contains("signalpayload") || path.contains("executionstate") || path.contains("easnapshot") || path.contains("botpayload")) score += 80
        if (path.contains("tradeplan")) score += 20
        if (path.contains("botstatus") || path.contains("botstate")) score += 20
        return score
    }

    private fun parseBotStatusResponseExecutionScoreHasKeyLike(
        normalizedKeys: List<String>,
        vararg names: String,
    ): Boolean {
        // Both name forms normalize to the same string, so either one alone matches the same keys.
        val wanted = names.map(::parseBotStatusResponseNormalized)
        return normalizedKeys.any { key -> wanted.any { name -> key == name || key.endsWith(name) } }
    }
}
