/*
 * Wraps ChatContact.Companion.fromJson as a function object, so it can be passed wherever a
 * (JSONObject) -> ChatContact is expected.
 */
package com.zenravia.trading.data

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class ChatContactFromJsonRef(owner: Any) : FunctionReferenceImpl(
    1,
    owner,
    ChatContact.Companion::class.java,
    "fromJson",
    "fromJson(Lorg/json/JSONObject;)Lcom/zenravia/trading/data/ChatContact;",
    0,
), (JSONObject) -> ChatContact {
    /**
     * The owner given to the constructor must be ChatContact.Companion, or this cast throws.
     */
    override fun invoke(json: JSONObject): ChatContact =
        (receiver as ChatContact.Companion).fromJson(json)
}
