/*
 * Builds the relative path for one page of symbols, 500 per page.
 */
package com.zenravia.trading.data

object MarketRoutes {
    fun symbols(page: Int) = "api/trading/symbols?per_page=500&page=$page"
}
