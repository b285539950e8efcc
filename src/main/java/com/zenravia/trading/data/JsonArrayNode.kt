package com.zenravia.trading.data

import org.json.JSONArray

/** JSON array found at [path] while parsing a bot status response. */
internal data class JsonArrayNode(val path: String, val value: JSONArray)
