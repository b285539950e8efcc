/*
 * Lists the main tabs in declaration order, each with a label and a glyph.
 */
package com.zenravia.trading

enum class MainTab(
    val label: String,
    val glyph: String
) {
    Home("Home", "⌂"),
    Markets("Market", "⌁"),
    Chart("Chart", "▥"),
    History("History", "◷"),
    Chat("Chat", "◌"),
    Account("Account", "♙")
}
