package com.zenravia.trading.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Numbers are truncated by toInt, so 3.9 becomes 3. Non-numeric text falls back.
 */
private fun intFrom(value: Any?, fallback: Int): Int = when (value) {
    null -> fallback
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: fallback
    else -> value.toString().toIntOrNull() ?: fallback
}

private fun longFrom(value: Any?, fallback: Long): Long = when (value) {
    null -> fallback
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: fallback
    else -> value.toString().toLongOrNull() ?: fallback
}

class ApiHttpClient {
    private fun parseChartSnapshot(root: JSONObject, limit: Int): ChartSnapshot? {
        val nodes = buildList {
            // The root comes first so top-level fields win. Each nested object is followed by its
            // own children, and the search goes only two levels deep.
            add(root)
            listOf(
                "chart",
                "snapshot",
                "bridge",
                "data",
                "payload",
                "health",
            ).forEach { key ->
                parseChartSnapshotObjectValue(root, key)?.let { nested ->
                    add(nested)
                    listOf(
                        "chart",
                        "snapshot",
                        "bridge",
                        "data",
                        "payload",
                        "health",
                    ).forEach { nestedKey ->
                        parseChartSnapshotObjectValue(nested, nestedKey)?.let(::add)
                    }
                }
            }
        }
        val barsArray =
            nodes.firstNotNullOfOrNull { node ->
                listOf("bars", "candles", "ohlc", "items").firstNotNullOfOrNull { key ->
                    parseChartSnapshotArrayValue(node, key)
                }
            } ?: return null
        val parsedBars =
            buildList {
                for (i in 0 until barsArray.length()) {
                    val item = barsArray.optJSONObject(i) ?: continue
                    val candle = Candle.fromJson(item) ?: continue
                    add(candle)
                }
            }
        // distinctBy keeps the first bar parsed for each time, before sorting. takeLast then keeps
        // the newest limit bars. A limit of 0 leaves nothing, so null is returned.
        val bars =
            parsedBars
                .distinctBy { it.time }
                .sortedBy { it.time }
                .takeLast(limit)
        if (bars.isEmpty()) return null
        return ChartSnapshot(
            symbol = parseChartSnapshotFirstText(nodes, "symbol", "chart_symbol", "chartSymbol"),
            timeframe = parseChartSnapshotFirstText(nodes, "timeframe", "chart_timeframe", "chartTimeframe"),
            bid = parseChartSnapshotFirstDouble(nodes, "bid"),
            ask = parseChartSnapshotFirstDouble(nodes, "ask"),
            digits = parseChartSnapshotFirstInt(nodes, "digits"),
            updatedAt = parseChartSnapshotFirstText(nodes, "updated_at", "updatedAt")
                .takeIf { it != "---" },
            bars = bars,
        )
    }

    private fun parseChartSnapshotFirstText(
        nodes: List<JSONObject>,
        vararg keys: String,
    ): String =
        nodes.firstNotNullOfOrNull { node ->
            keys.firstNotNullOfOrNull { key ->
                val value = node.optString(key)
                // A JSON null reads back from optString as the text "null", so it is skipped along
                // with blank values.
                if (value.isNotBlank() && value != "null") value else null
            }
        }.orEmpty().ifBlank { "---" }

    private fun parseChartSnapshotFirstDouble(
        nodes: List<JSONObject>,
        vararg keys: String,
    ): Double =
        nodes.firstNotNullOfOrNull { node ->
            keys.firstNotNullOfOrNull { key ->
                if (node.has(key) && !node.isNull(key))
                    // The NaN fallback turns a non-numeric value into null, so the search moves on
                    // to the next key or node instead of settling on 0.0.
                    node.optDouble(key, Double.NaN).takeIf { it.isFinite() } else null
            }
        } ?: 0.0

    private fun parseChartSnapshotFirstInt(
        nodes: List<JSONObject>,
        vararg keys: String,
    ): Int =
        nodes.firstNotNullOfOrNull { node ->
            keys.firstNotNullOfOrNull { key ->
                if (node.has(key)) node.optInt(key, 5) else null
            }
        } ?: 5

    private fun parseDatasetChart(root: JSONObject?, limit: Int): ChartSnapshot? {
        val items =
            root?.arrayCompat("items")
                ?: root?.objectCompat("data")?.arrayCompat("items")
                ?: return null
        val parsedCandles =
            buildList {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val internalCandle = run {
                        val feature = item.objectCompat("features_json") ?: JSONObject()
                        // Rebuilding from the string gives a separate object, so the puts below
                        // never change the row's own features_json.
                        val raw = JSONObject(feature.toString())
                        // Row-level fields fill in whatever the feature payload lacks.
                        listOf("time", "timestamp", "open", "high", "low", "close").forEach { key ->
                            if (!raw.has(key) && item.has(key)) {
                                raw.put(key, item.opt(key))
                            }
                        }
                        if (!raw.has("time")) {
                            // time_unix is preferred over created_at_unix. A missing or
                            // non-positive value leaves "time" unset, and Candle.fromJson decides
                            // what happens then.
                            val datasetTime = item.optLong("time_unix", item.optLong("created_at_unix", 0L))
                            if (datasetTime > 0L) {
                                raw.put("time", datasetTime)
                            }
                        }
                        Candle.fromJson(raw)
                    }
                    internalCandle?.let(::add)
                }
            }
        val bars =
            parsedCandles
                .distinctBy { it.time }
                .sortedBy { it.time }
                .takeLast(limit)
        if (bars.isEmpty()) return null
        val latest =
            (0 until items.length())
                .mapNotNull { items.optJSONObject(it) }
                .maxWithOrNull(compareBy<JSONObject> { longFrom(it.opt("time_unix"), 0L) }.thenBy {
                    intFrom(it.opt("row_id"), 0)
                }) ?: JSONObject()
        return ChartSnapshot(
            symbol = latest.optString("symbol", "---"),
            timeframe = latest.optString("timeframe", "---"),
            bid = latest.optDouble("bid", 0.0),
            ask = latest.optDouble("ask", 0.0),
            digits = latest.optInt("digits", 5),
            updatedAt = latest.optString("updated_at").ifBlank { null },
            bars = bars,
        )
    }

    suspend fun usdToPhpRate(): ExchangeRateSnapshot = withContext(Dispatchers.IO) {
        error("USD/PHP rate unavailable")
    }

    private fun parsePositionsSnapshot(root: JSONObject?): List<Position>? {
        if (root == null) return null
        val nodes = mutableListOf<JSONObject>()
        nodes += root

        listOf(
            "health_state",
            "healthState",
            "data",
            "bridge",
            "payload",
            "snapshot",
            "trading",
            "positions",
        ).forEach { key ->
            root.objectCompat(key)?.let { node ->
                nodes += node
                listOf("data", "bridge", "payload", "snapshot", "trading", "positions").forEach { nestedKey ->
                    node.objectCompat(nestedKey)?.let(nodes::add)
                }
            }
        }

        val items = nodes.firstNotNullOfOrNull { node ->
            // A bare "items" array only counts under the positions object or a response carrying "ok".
            val nodeListExplicit =
                node.arrayCompat("items")?.takeIf {
                    node === root.objectCompat("positions") || node.has("ok")
                }
            nodeListExplicit
                ?: node.arrayCompat("positions")
                ?: node.arrayCompat("open_positions_data")
                ?: node.arrayCompat("openPositionsData")
                ?: node.objectCompat("positions")?.let { nested -> nested.arrayCompat("items") }
        } ?: return null
        return items.mapObjects(Position::fromJson)
    }

    suspend fun marketWatch(): List<MarketQuote> = withContext(Dispatchers.Default) {
        val quotesBySymbol = linkedMapOf<String, MarketQuote>()
        for (page in 1..20) {
            val symbolsResponse = request(cacheBust(MarketRoutes.symbols(page)))
            val data = symbolsResponse.objectCompat("data")
            val items = symbolsResponse.arrayCompat("items")
                ?: symbolsResponse.arrayCompat("marketWatch")
                ?: symbolsResponse.arrayCompat("market_watch")
                ?: symbolsResponse.arrayCompat("quotes")
                ?: data?.arrayCompat("items")
                ?: data?.arrayCompat("marketWatch")
                ?: data?.arrayCompat("market_watch")
                ?: data?.arrayCompat("quotes")
                ?: JSONArray()
            // A symbol seen on a later page replaces the earlier quote but keeps its first
            // position in the map's order.
            items.mapObjects(MarketQuote::fromJson).forEach { quote ->
                quotesBySymbol[quote.symbol] = quote
            }
            // Without a "total" field the target is the count gathered so far, so the loop stops
            // after the first page that returns items. At most 20 pages are ever requested.
            val total = symbolsResponse.optInt("total", quotesBySymbol.size)
            if (items.length() <= 0 || quotesBySymbol.size >= total) {
                break
            }
        }
        quotesBySymbol.values.toList()
    }

    suspend fun positions(): List<Position> = withContext(Dispatchers.Default) {
        val response = request("api/trading/positions")
        val items = response.arrayCompat("items")
            ?: response.objectCompat("data")?.arrayCompat("items")
            ?: JSONArray()
        items.mapObjects(Position::fromJson)
    }

}
