/*
 * Wraps Position.Companion.fromJson as a (JSONObject) -> Position function object that only
 * delegates.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class PositionParser(
    private val receiver: Position.Companion,
) : (JSONObject) -> Position {
    override fun invoke(json: JSONObject): Position = receiver.fromJson(json)
}
