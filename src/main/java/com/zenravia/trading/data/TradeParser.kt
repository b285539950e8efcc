/*
 * Wraps Trade.Companion.fromJson as a (JSONObject) -> Trade function object that only delegates.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class TradeParser(
    private val receiver: Trade.Companion,
) : (JSONObject) -> Trade {
    override fun invoke(json: JSONObject): Trade = receiver.fromJson(json)
}
