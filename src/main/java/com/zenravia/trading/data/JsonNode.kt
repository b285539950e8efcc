package com.zenravia.trading.data

import org.json.JSONObject

/** JSON object found at [path] while parsing a bot status response. */
internal data class JsonNode(val path: String, val value: JSONObject)
