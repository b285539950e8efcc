/*
 * Renders the trade history screen. HistoryScreen keeps the side filter, the date filter and the
 * date-picker flag in composition state. On each recomposition it re-filters the trade list and
 * recomputes the win/loss counts, win rate and net profit. It then lays out a LazyColumn: heading,
 * chart card, filter chips, date selector, summary panel, and either one card per trade or an
 * empty-state card. The helpers below turn a Trade's date, time, pips and close status into
 * display text, and they fall back to placeholders when fields are null or cannot be parsed.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenravia.trading.data.Health
import com.zenravia.trading.data.Trade
import com.zenravia.trading.ui.theme.Danger
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Screen entry point. Filter changes only write local state. The chip rows write that state
 * through callbacks, which triggers a recomposition, and the recomposition re-runs the filtering
 * and the totals below.
 */
@Composable
fun HistoryScreen(
    trades: List<Trade>,
    health: Health,
    padding: PaddingValues,
    openChart: () -> Unit
) {
    // Both filters start at ALL, so every trade shows on first composition. The values live only
    // as long as this composition.
    var sideFilter by remember { mutableStateOf(HistorySideFilter.ALL) }
    var dateFilter by remember { mutableStateOf(HistoryDateFilter.ALL) }
    var datePickerOpen by remember { mutableStateOf(false) }
    // Read again on every recomposition, so the TODAY, 7-day and 30-day windows move forward if
    // the screen stays open past midnight.
    val today = LocalDate.now()

    val filteredTrades = trades.filter { trade ->
        val sideMatch = when (sideFilter) {
            HistorySideFilter.ALL -> true
            // This is a case-insensitive substring test rather than an equality test, so any side
            // text containing "buy" counts as a buy.
            HistorySideFilter.BUY -> trade.side.contains("buy", ignoreCase = true)
            HistorySideFilter.SELL -> trade.side.contains("sell", ignoreCase = true)
        }
        // Can be null when neither an ISO date prefix nor parseChatTimeMillis yields a date. Such
        // trades pass only the ALL date filter.
        val tradeDate = tradeLocalDate(trade)
        val dateMatch = when (dateFilter) {
            HistoryDateFilter.ALL -> true
            HistoryDateFilter.TODAY -> tradeDate == today
            // The window includes today plus the six days before it, which makes seven days in
            // total. Dates after today also pass, because only "before the cutoff" is excluded.
            HistoryDateFilter.DAYS_7 -> tradeDate != null && !tradeDate.isBefore(today.minusDays(6))
            HistoryDateFilter.DAYS_30 -> tradeDate != null && !tradeDate.isBefore(today.minusDays(29))
        }
        sideMatch && dateMatch
    }

    // A null profit counts as 0.0, so that trade is neither a win nor a loss.
    val wonTrades = filteredTrades.count { (it.profit ?: 0.0) > 0.0 }
    val lostTrades = filteredTrades.count { (it.profit ?: 0.0) < 0.0 }
    // Break-even trades are left out of the denominator. For example, 3 wins, 1 loss and 2
    // zero-profit trades give 3 × 100 / 4 = 75.0. With no wins and no losses the rate is 0.0,
    // which avoids dividing by zero.
    val winRate = if (wonTrades + lostTrades > 0) wonTrades * 100.0 / (wonTrades + lostTrades) else 0.0
    // Null profits add 0.0, so the sum covers every filtered trade without failing.
    val netPnl = filteredTrades.sumOf { it.profit ?: 0.0 }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .padding(padding),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { HistoryIntro() }
        item { HistoryChartCard(openChart = openChart, health = health) }
        item {
            HistoryFilterRow(
                sideFilter = sideFilter,
                dateFilter = dateFilter,
                onSideFilter = { sideFilter = it },
                onDateFilter = { dateFilter = it }
            )
        }
        item {
            HistoryDateRow(
                expanded = datePickerOpen,
                onExpandedChange = { datePickerOpen = it },
                filter = dateFilter,
                onFilter = { dateFilter = it }
            )
        }
        item {
            HistorySummaryBlock(
                tradeCount = filteredTrades.size,
                wonTrades = wonTrades,
                lostTrades = lostTrades,
                winRate = winRate,
                netPnl = netPnl
            )
        }
        // The empty state replaces the trade rows only. The summary panel above still renders,
        // showing zero counts.
        if (filteredTrades.isEmpty()) {
            item { HistoryEmptyState() }
        } else {
            // Rows are keyed by trade id, so ids must be unique within the filtered list, because
            // LazyColumn rejects duplicate keys.
            items(filteredTrades, key = { it.id }) { trade -> HistoryTradeRow(trade) }
        }
    }
}

// ── History screen sub-components ─────────────────────────────────────────────

@Composable
fun HistoryFilterChip(
    label: String,
    selected: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // When selected, the chip shows the accent colour as a 12%-alpha fill, a full-colour border
    // and full-colour text. When unselected, it uses the card background, the card stroke and soft
    // text. The fixed 62dp height keeps every chip in a row the same size.
    Box(
        modifier = modifier
            .height(62.dp)
            .background(if (selected) accent.copy(alpha = 0.12f) else CardBackground, RoundedCornerShape(12.dp))
            .border(1.dp, if (selected) accent else CardStroke, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) accent else SoftText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Stacks a label, an accent-coloured value and a detail line. Each line is limited to one line,
 * and only the detail is ellipsized when it overflows.
 */
@Composable
fun HistoryMetricCard(
    label: String,
    value: String,
    detail: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier
        .background(CardBackground, RoundedCornerShape(15.dp))
        .border(1.dp, CardStroke, RoundedCornerShape(15.dp))
        .padding(horizontal = 11.dp, vertical = 12.dp)) {
        Text(label, color = SoftText, fontSize = 9.sp, maxLines = 1)
        Text(value, color = accent, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text(detail, color = SoftText, fontSize = 8.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Three summary values sit side by side, separated by 1dp vertical dividers. The middle value gets
 * weight 1.18 against 1 for the others, which gives the longer win-rate text more room.
 */
@Composable
fun HistorySummaryPanel(
    tradeCount: Int,
    wins: Int,
    losses: Int,
    winRate: Double,
    netPnl: Double,
    currency: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBackground, RoundedCornerShape(15.dp))
            .border(1.dp, CardStroke, RoundedCornerShape(15.dp))
            .padding(horizontal = 13.dp, vertical = 19.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HistorySummaryValue(
            label = "Closed Trades",
            value = tradeCount.toString(),
            detail = "Total",
            accent = TerminalNavCyan,
            modifier = Modifier.weight(1f)
        )
        Box(modifier = Modifier.width(1.dp).height(86.dp).background(CardStroke))
        HistorySummaryValue(
            label = "Win Rate",
            value = String.format(Locale.US, "%.2f%%", winRate),
            detail = "$wins Win / $losses Loss",
            accent = TerminalNavCyan,
            modifier = Modifier.weight(1.18f).padding(horizontal = 13.dp)
        )
        Box(modifier = Modifier.width(1.dp).height(86.dp).background(CardStroke))
        HistorySummaryValue(
            label = "Net P/L",
            value = String.format(Locale.US, "%+.2f", netPnl),
            detail = currency,
            accent = if (netPnl >= 0.0) Mint else Danger,
            modifier = Modifier.weight(1f).padding(start = 13.dp)
        )
    }
}

@Composable
fun HistorySummaryValue(
    label: String,
    value: String,
    detail: String,
    accent: Color,
    modifier: Modifier
) {
    Column(modifier = modifier) {
        Text(label, color = SoftText, fontSize = 9.sp, maxLines = 1)
        Text(
            text = value,
            color = accent,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            modifier = Modifier.padding(top = 5.dp)
        )
        Text(
            text = detail,
            color = SoftText,
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/**
 * Builds one card per closed trade. The left column shows the close date and time, the middle
 * column shows the symbol, lot, entry and exit, and the right column shows P/L, pips, side and
 * close status.
 */
@Composable
fun HistoryTradeRow(trade: Trade) {
    val pnl = trade.profit ?: 0.0
    val isBuy = trade.side.contains("buy", ignoreCase = true)
    val accent = if (pnl >= 0.0) Mint else Danger
    // Uses the close timestamp when it is present and otherwise the trade's time field.
    val closedAt = trade.closedAt ?: trade.time
    val closedMillis = parseChatTimeMillis(closedAt)
    val dateText = closedMillis?.let {
        SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(it))
    } ?: closedAt.take(12).ifBlank { "—" }
    val timeText = closedMillis?.let {
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(it))
    } ?: closedAt.takeLast(8).ifBlank { "—" }
    val exitPrice = trade.exitPrice?.price() ?: "—"
    val pipsText = trade.displayPips()
    // A non-blank closeReason wins. Otherwise, a status containing "sure" (case-insensitive) is
    // labelled "TP / SL 1:1". If not, the sign of the profit picks Take Profit or Stop Loss. A
    // zero profit falls back to the raw status, or "CLOSED" when the status is blank.
    val status = trade.closeReason?.takeIf { it.isNotBlank() }
        ?: when {
            trade.status.contains("sure", true) -> "TP / SL 1:1"
            pnl > 0.0 -> "Take Profit"
            pnl < 0.0 -> "Stop Loss"
            else -> trade.status.ifBlank { "CLOSED" }
        }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground, contentColor = Color.White),
        border = BorderStroke(1.dp, (if (isBuy) Mint else Danger).copy(alpha = 0.86f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 13.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.width(96.dp)) {
                Text(dateText, color = SoftText, fontSize = 9.5.sp, maxLines = 1)
                Text(timeText, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Shows "MT5" when the trade has no timeframe.
                Text("◷  ${trade.timeframe ?: "MT5"}", color = SoftText, fontSize = 9.sp, modifier = Modifier.padding(top = 5.dp))
            }
            Box(modifier = Modifier.width(1.dp).height(86.dp).background(CardStroke))
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = trade.symbol,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Text(
                    "Lot: ${String.format(Locale.US, "%.2f", trade.lot)}",
                    color = SoftText,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
                Row(modifier = Modifier.fillMaxWidth().padding(top = 7.dp), verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Entry", color = SoftText, fontSize = 9.sp)
                        Text(trade.price.price(), color = Color.White, fontSize = 11.sp)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Exit", color = SoftText, fontSize = 9.sp)
                        Text(exitPrice, color = Color.White, fontSize = 11.sp)
                    }
                }
            }
            Box(modifier = Modifier.width(1.dp).height(86.dp).background(CardStroke))
            Column(modifier = Modifier.width(116.dp).padding(start = 12.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = String.format(Locale.US, "%+.2f %s", pnl, trade.currency),
                    color = accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
                Text(pipsText, color = accent, fontSize = 10.5.sp, modifier = Modifier.padding(top = 3.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 7.dp)
                        .border(1.dp, accent.copy(alpha = 0.75f), RoundedCornerShape(5.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (isBuy) "BUY" else "SELL",
                        color = if (isBuy) Mint else Danger,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = status,
                        color = Color.White,
                        fontSize = 8.5.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// ── General helpers ────────────────────────────────────────────────────────────

fun Trade.displayPips(): String {
    // Uses stored pips when present. Otherwise it derives pips from the exit price: the price
    // difference is multiplied by 100 for JPY symbols and by 10000 for all others, and the sign is
    // flipped for sells so that profitable moves are positive. For example, a buy from 1.1000 to
    // 1.1025 gives 0.0025 × 10000 = +25.0. A JPY sell from 150.00 to 149.50 gives -0.5 × 100 =
    // -50, which is negated to +50.0.
    val resolved = pips ?: exitPrice?.let {
        val factor = if (symbol.contains("JPY", ignoreCase = true)) 100.0 else 10000.0
        val delta = (it - price) * factor
        if (side.contains("sell", ignoreCase = true)) -delta else delta
    }
    // One decimal with an explicit sign. When there are neither stored pips nor an exit price, the
    // result is "Pips —".
    return resolved?.let { String.format(Locale.US, "%+.1f pips", it) } ?: "Pips —"
}

/**
 * Resolves the calendar date used by the date filters. It reads the close timestamp, or the trade
 * time when that is absent, with surrounding whitespace trimmed.
 */
fun tradeLocalDate(trade: Trade): LocalDate? {
    val raw = (trade.closedAt ?: trade.time).trim()
    // Tries the first ten characters as an ISO yyyy-MM-dd date. Because runCatching is inline, the
    // return inside it exits the whole function on success, and a parse exception simply falls
    // through to the next step. This path takes the date as written, with no time-zone conversion.
    runCatching { return LocalDate.parse(raw.take(10)) }
    // If parseChatTimeMillis also fails, the trade has no date. Such trades are then excluded by
    // every date filter except ALL.
    val millis = parseChatTimeMillis(raw) ?: return null
    // The milliseconds are converted in the device's default time zone. Calendar months are
    // zero-based, hence the +1 below.
    val calendar = Calendar.getInstance().apply { timeInMillis = millis }
    return LocalDate.of(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH)
    )
}

@Composable
fun HistoryIntro() {
    // Static heading for the top of the list.
    ScreenHeading("Trade history", "Closed MT5 trades, with filters and totals.")
}

@Composable
fun HistoryChartCard(openChart: () -> Unit, health: Health) {
    // The whole card is clickable and calls openChart.
    PremiumCard(Modifier.fillMaxWidth().clickable(onClick = openChart)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Live chart", color = Color.White, fontWeight = FontWeight.Bold)
                // Joins the non-blank health.symbol and health.timeframe with " • ". If both are
                // blank, it shows "Waiting for chart".
                Text(listOf(health.symbol, health.timeframe).filter { it.isNotBlank() }.joinToString(" • ").ifBlank { "Waiting for chart" }, color = SoftText, fontSize = 12.sp)
            }
            Text("OPEN CHART ›", color = TerminalNavCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun HistoryFilterRow(
    sideFilter: HistorySideFilter,
    dateFilter: HistoryDateFilter,
    onSideFilter: (HistorySideFilter) -> Unit,
    onDateFilter: (HistoryDateFilter) -> Unit
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Adds one equal-width chip per HistorySideFilter entry, in declaration order, labelled
        // with the enum name. BUY gets Mint, SELL gets Danger, and every other entry gets cyan.
        // Tapping an already selected side chip selects it again, so there is no toggle.
        HistorySideFilter.entries.forEach { side ->
            val accent = when (side) { HistorySideFilter.BUY -> Mint; HistorySideFilter.SELL -> Danger; else -> TerminalNavCyan }
            HistoryFilterChip(side.name, sideFilter == side, accent, Modifier.weight(1f)) { onSideFilter(side) }
        }
        // A shortcut that toggles the shared date filter between TODAY and ALL. Because it writes
        // the same state as the date row below, both controls always show the same selection.
        HistoryFilterChip("TODAY", dateFilter == HistoryDateFilter.TODAY, TerminalNavCyan, Modifier.weight(1f)) {
            onDateFilter(if (dateFilter == HistoryDateFilter.TODAY) HistoryDateFilter.ALL else HistoryDateFilter.TODAY)
        }
    }
}

/**
 * A header line shows the current date filter and an arrow, and tapping it toggles the chip row.
 * Choosing a chip both applies that filter and collapses the row.
 */
@Composable
fun HistoryDateRow(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    filter: HistoryDateFilter,
    onFilter: (HistoryDateFilter) -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            "Dates: ${filter.label} ${if (expanded) "▴" else "▾"}",
            color = TerminalNavCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { onExpandedChange(!expanded) }.padding(vertical = 6.dp)
        )
        if (expanded) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HistoryDateFilter.entries.forEach { option ->
                    HistoryFilterChip(option.label, filter == option, TerminalNavCyan, Modifier.weight(1f)) {
                        // The filter is set before the row collapses. Both calls only update state
                        // in the parent, so they take effect together on the next recomposition.
                        onFilter(option)
                        onExpandedChange(false)
                    }
                }
            }
        }
    }
}

@Composable
fun HistorySummaryBlock(tradeCount: Int, wonTrades: Int, lostTrades: Int, winRate: Double, netPnl: Double) {
    // The currency label is fixed to "USD" here, whereas each trade row prints its own
    // trade.currency.
    HistorySummaryPanel(tradeCount, wonTrades, lostTrades, winRate, netPnl, "USD")
}

@Composable
fun HistoryEmptyState() {
    // Shown in place of the trade rows whenever the filters leave no trades.
    EmptyCard("No trades match", "Change the filters, or close a trade on MT5.")
}
