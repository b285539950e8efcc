/*
 * Wraps MarketQuote.Companion.fromJson as a (JSONObject) -> MarketQuote function object whose
 * invoke only delegates.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class MarketQuoteParser(
    private val receiver: MarketQuote.Companion,
) : (JSONObject) -> MarketQuote {
    override fun invoke(json: JSONObject): MarketQuote = receiver.fromJson(json)
}
