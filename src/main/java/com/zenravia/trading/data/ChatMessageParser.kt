/*
 * Wraps ChatMessage.Companion.fromJson as a (JSONObject) -> ChatMessage function object whose
 * invoke only delegates.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class ChatMessageParser(
    private val receiver: ChatMessage.Companion,
) : (JSONObject) -> ChatMessage {
    override fun invoke(json: JSONObject): ChatMessage = receiver.fromJson(json)
}
