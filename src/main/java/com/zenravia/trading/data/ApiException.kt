package com.zenravia.trading.data

import org.json.JSONObject

/**
 * A failed server call: the HTTP status (0 when the server was not reached), the server's or the
 * client's message, and the JSON reply when there was one (validation diagnostics ride on it).
 */
class ApiException(
    val statusCode: Int,
    override val message: String,
    val payload: JSONObject? = null
) : Exception(message)
