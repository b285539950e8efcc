/*
 * Zero-argument callback that hands one fixed quote's symbol to a selection handler.
 */
package com.zenravia.trading.ui

import com.zenravia.trading.data.MarketQuote

private class MarketQuoteSelect(
    private val selectSymbol: (String) -> Unit,
    private val quote: MarketQuote,
) : () -> Unit {
    override fun invoke() {
        selectSymbol(quote.symbol)
    }
}
