/*
 * Exposes Position.Companion.fromJson as a (JSONObject) -> Position function object, for parsing
 * each position entry.
 */
package com.zenravia.trading.data

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class PositionsFetchFromJsonRef(owner: Any) : FunctionReferenceImpl(
    1,
    owner,
    Position.Companion::class.java,
    "fromJson",
    "fromJson(Lorg/json/JSONObject;)Lcom/zenravia/trading/data/Position;",
    0,
), (JSONObject) -> Position {
    /**
     * The receiver is the constructor's owner. It must be Position.Companion, or the cast fails.
     */
    override fun invoke(json: JSONObject): Position =
        (receiver as Position.Companion).fromJson(json)
}
