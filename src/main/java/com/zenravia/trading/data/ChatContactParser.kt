/*
 * Wraps ChatContact.Companion.fromJson as a (JSONObject) -> ChatContact function object whose
 * invoke only delegates.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class ChatContactParser(
    private val receiver: ChatContact.Companion,
) : (JSONObject) -> ChatContact {
    override fun invoke(json: JSONObject): ChatContact = receiver.fromJson(json)
}
