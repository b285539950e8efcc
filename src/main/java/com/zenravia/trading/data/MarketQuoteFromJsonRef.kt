/*
 * Wraps MarketQuote.Companion.fromJson as a (JSONObject) -> MarketQuote function object, so it can
 * be passed as a parser.
 */
package com.zenravia.trading.data

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class MarketQuoteFromJsonRef(owner: Any) : FunctionReferenceImpl(
    1,
    owner,
    MarketQuote.Companion::class.java,
    "fromJson",
    "fromJson(Lorg/json/JSONObject;)Lcom/zenravia/trading/data/MarketQuote;",
    0,
), (JSONObject) -> MarketQuote {
    /**
     * Casts the stored owner back to MarketQuote.Companion, so that companion must be the owner
     * passed in.
     */
    override fun invoke(json: JSONObject): MarketQuote =
        (receiver as MarketQuote.Companion).fromJson(json)
}
