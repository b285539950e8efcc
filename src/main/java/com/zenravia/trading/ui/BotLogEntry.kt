/*
 * Groups four strings into one value that compares equal field by field.
 */
package com.zenravia.trading.ui

internal data class BotLogEntry(
    val time: String,
    val type: String,
    val message: String,
    val group: String
)
