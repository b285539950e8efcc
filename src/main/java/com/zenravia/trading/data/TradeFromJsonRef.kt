/*
 * Exposes Trade.Companion.fromJson as a (JSONObject) -> Trade function object for turning JSON
 * entries into trades.
 */
package com.zenravia.trading.data

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class TradeFromJsonRef(owner: Any) : FunctionReferenceImpl(
    1,
    owner,
    Trade.Companion::class.java,
    "fromJson",
    "fromJson(Lorg/json/JSONObject;)Lcom/zenravia/trading/data/Trade;",
    0,
), (JSONObject) -> Trade {
    /**
     * The receiver comes from the constructor's owner, which has to be Trade.Companion.
     */
    override fun invoke(json: JSONObject): Trade =
        (receiver as Trade.Companion).fromJson(json)
}
