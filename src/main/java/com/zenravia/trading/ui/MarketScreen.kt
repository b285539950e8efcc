/*
 * Renders a searchable list of market quotes with a status header, and reports the tapped symbol
 * to the caller. MarketsScreen holds the search text and derives the filtered list from it. A lazy
 * column shows the title, the health header, the search field, and then either an empty hint or
 * one row per quote. The search field is an adapter that reads the screen's text and sends edits
 * back through a callback, so the screen remains the single owner of that text. Row taps are
 * disabled while a chart command is in progress.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.data.Health
import com.zenravia.trading.data.MarketQuote
import com.zenravia.trading.ui.theme.Danger
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText

@Composable
fun MarketsScreen(
    quotes: List<MarketQuote>,
    health: Health,
    commandUpdating: Boolean,
    padding: PaddingValues,
    selectSymbol: (String) -> Unit,
) {
    // Plain remember keeps the text across recompositions but loses it on configuration change.
    var search by remember { mutableStateOf("") }
    // Recomputed only when quotes or search change. The needle is trimmed and matched
    // case-insensitively against symbol or name, so " eur " finds "EURUSD". A blank needle returns
    // the original list unchanged.
    val filtered = remember(quotes, search) {
        val needle = search.trim()
        if (needle.isBlank()) quotes else quotes.filter {
            it.symbol.contains(needle, true) || it.name.contains(needle, true)
        }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(AppBackground).padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text("OpenLink markets", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Choose a symbol and jump into its chart.", color = SoftText, fontSize = 12.sp)
        }
        item { MarketsHealthHeader(health, commandUpdating, quotes) }
        item { MarketsSearchField(search) { search = it } }

        // An empty quote list is checked before an empty filter result, so the waiting hint wins
        // over the no-match hint before the first snapshot arrives.
        if (quotes.isEmpty()) {
            item { EmptyHint("Waiting for first OpenLink market snapshot...") }
        } else if (filtered.isEmpty()) {
            item { EmptyHint("No markets match your search.") }
        } else {
            // Symbols must be unique within the list, because the LazyColumn rejects duplicate
            // keys. The key keeps each row's identity when quotes update.
            items(filtered, key = { it.symbol }) { quote ->
                MarketQuoteRow(
                    quote = quote,
                    selected = health.symbol == quote.symbol,
                    enabled = !commandUpdating,
                ) { selectSymbol(quote.symbol) }
            }
        }
    }
}

@Composable
fun MarketQuoteRow(quote: MarketQuote, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // When enabled is false, taps are ignored, and the OPEN CHART label below is greyed to match.
    PremiumCard(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SymbolBadge(quote.symbol)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(quote.symbol, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    if (selected) Text("  ACTIVE", color = Mint, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                Text(quote.name.ifBlank { "Trading symbol" }, color = SoftText, fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // A change of exactly zero counts as a gain, so it gets a plus sign and the Mint
                // color.
                Text("${if (quote.changePct >= 0) "+" else ""}${quote.changePct.format(2)}%", color = if (quote.changePct >= 0) Mint else Danger, fontWeight = FontWeight.Bold)
                Text("OPEN CHART ›", color = if (enabled) TerminalNavCyan else SoftText, fontSize = 9.sp)
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.Top) {
            QuoteValue("BID", quote.bid.price(), Modifier.weight(1f))
            QuoteValue("ASK", quote.ask.price(), Modifier.weight(1f))
            // The spread is computed from the raw values before formatting, so a bid of 1.1000 and
            // an ask of 1.1003 give 0.0003.
            QuoteValue("SPREAD", (quote.ask - quote.bid).price(), Modifier.weight(1f))
        }
    }
}

@Composable fun QuoteValue(label: String, value: String, modifier: Modifier) {
    // Stacks a small grey label above its bold white value, and the caller's modifier sets the
    // column's width share.
    Column(modifier) { Text(label, color = SoftText, fontSize = 9.sp); Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun MarketsHealthHeader(health: Health, commandUpdating: Boolean, quotes: List<MarketQuote>) {
    // Liveness depends only on the stale flag. When stale, the header shows the uppercased state
    // string in Danger.
    val live = !health.stale
    PremiumCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (live) "● MT5 LIVE" else "● MT5 ${health.state.uppercase()}", color = if (live) Mint else Danger, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("${quotes.size} symbols", color = SoftText, fontSize = 11.sp)
        }
        // While a command is updating, this line replaces the active-chart text. A blank symbol is
        // shown as a dash.
        Text(
            if (commandUpdating) "Switching the MT5 chart…" else "Active chart: ${health.symbol.ifBlank { "—" }} ${health.timeframe}",
            color = Color.White,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

/** The search field of the list: SearchItem over the screen's own search text. */
@Composable
fun LazyItemScope.MarketsSearchField(search: String, onSearch: (String) -> Unit) {
    // Reads always return the current search argument, and writes only call onSearch. The shown
    // value therefore changes only after the parent recomposes with new text. Destructuring
    // returns the same value and setter pair.
    SearchItem(object : MutableState<String> {
        override var value: String
            get() = search
            set(value) = onSearch(value)
        override fun component1(): String = search
        override fun component2(): (String) -> Unit = onSearch
    })
}

@Composable
fun EmptyHint(text: String) {
    // Full width with vertical padding, so the hint fills the list's place when there are no rows.
    Text(text, color = SoftText, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp))
}
