package com.zenravia.trading.data

import org.json.JSONArray
import org.json.JSONObject

class ApiHttpClient {

    // Strips NUL characters and a leading byte-order mark (plain or mis-decoded) before parsing.
    // Falls back to embedded JSON and then to plain-text status words.
    private fun parseJsonResponse(status: Int, rawText: String): JSONObject {
        val text = rawText.replace("\u0000", "").removePrefix("\uFEFF").removePrefix("ï»¿").trim()
        if (text.isBlank()) {
            // An empty body counts as success only for 2xx statuses.
            return if (status in 200..299) JSONObject().put("ok", true) else throw ApiException(status, "No response from the server.")
        }
        parseJsonValue(text)?.let { return it }
        extractEmbeddedJson(text)?.let { return it }
        // This runs after the embedded scan, so a page containing a parsable block returns that
        // block rather than throwing.
        if (text.startsWith("<") || text.contains("<html", ignoreCase = true)) {
            throw ApiException(status, "The server returned a web page instead of JSON. Check the mobile API route and login session.")
        }
        // Only a whole body matching a status word counts, ignoring case. Its word decides "ok"
        // whatever the HTTP status, so "failed" with 200 still yields ok=false.
        return when (text.lowercase()) {
            "accepted", "success", "queued", "ok", "true", "saved" -> JSONObject().put("ok", true).put("message", text)
            "failed", "failure", "error", "false" -> JSONObject().put("ok", false).put("message", text)
            else -> if (status in 200..299) JSONObject().put("ok", true).put("message", text.take(500)) else throw ApiException(status, text.take(500))
        }
    }

    // A top-level array is wrapped as {"ok": true, "items": [...]}.
    private fun parseJsonValue(text: String): JSONObject? {
        runCatching { return JSONObject(text) }
        // An array is tried only after object parsing fails.
        runCatching { return JSONObject().put("ok", true).put("items", JSONArray(text)) }
        return null
    }

    // Scans for the first balanced {...} or [...] block (ignoring brackets inside strings) that parses as JSON.
    private fun extractEmbeddedJson(text: String): JSONObject? {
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
                // Depth counts only this block's own bracket kind, so the other kind never closes
                // it early.
                if (ch == opener) depth += 1
                if (ch == closer) depth -= 1
                if (depth == 0) {
                    val candidate = text.substring(start, index + 1)
                    // A balanced block that does not parse abandons only this start; the scan
                    // moves to the next opener. For "note {x} [1]", "{x}" fails and "[1]" gives
                    // {"ok": true, "items": [1]}.
                    return parseJsonValue(candidate) ?: break
                }
            }
        }
        return null
    }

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

    internal data class BotSourceIdentity(
        val accountLogin: Long = 0,
        val symbol: String = "",
        val timeframe: String = "",
        val eaVersion: String = "",
        val updatedAtEpochSeconds: Long = 0
    )
}
