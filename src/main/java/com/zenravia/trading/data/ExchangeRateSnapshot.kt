/*
 * Pairs an exchange rate with its date, which is kept as a string.
 */
package com.zenravia.trading.data

data class ExchangeRateSnapshot(
    val rate: Double,
    val date: String,
)
