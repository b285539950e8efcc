/*
 * Each of the four constants carries a readable label string.
 */
package com.zenravia.trading.ui

enum class HistoryDateFilter(val label: String) {
    ALL("All dates"),
    TODAY("Today"),
    DAYS_7("Last 7 days"),
    DAYS_30("Last 30 days")
}
