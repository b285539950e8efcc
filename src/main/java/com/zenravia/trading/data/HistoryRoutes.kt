/*
 * Builds the relative trade-history endpoint path, with the row limit passed as a query parameter.
 */
package com.zenravia.trading.data

object HistoryRoutes {
    fun history(limit: Int): String = "api/trading/history?limit=$limit"
}
