/*
 * Declares three constants, ALL, BUY and SELL, with no data attached.
 */
package com.zenravia.trading.ui

enum class HistorySideFilter {
    ALL,
    BUY,
    SELL
}
