/*
 * Exposes ChatMessage.Companion.fromJson as a (JSONObject) -> ChatMessage function object, ready
 * for mapping JSON entries into messages.
 */
package com.zenravia.trading.data

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class ChatMessageFromJsonRef(owner: Any) : FunctionReferenceImpl(
    1,
    owner,
    ChatMessage.Companion::class.java,
    "fromJson",
    "fromJson(Lorg/json/JSONObject;)Lcom/zenravia/trading/data/ChatMessage;",
    0,
), (JSONObject) -> ChatMessage {
    /**
     * The receiver is the constructor's owner, which has to be ChatMessage.Companion.
     */
    override fun invoke(json: JSONObject): ChatMessage =
        (receiver as ChatMessage.Companion).fromJson(json)
}
