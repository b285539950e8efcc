/*
 * Builds the trading app's home dashboard in Compose from one health snapshot, the user, open
 * positions and closed trades. HomeScreen turns nullable balance and equity into zero, picks the
 * trade rows to show and computes the P&L totals once, then places the section composables in a
 * LazyColumn in a fixed top-to-bottom order. The sections all read the same Health value, so the
 * bridge status, money cards, free margin and risk shown together always come from one snapshot.
 * LiveBridgeCard works out a live flag that picks mint or amber for its status dot, label and
 * sparkline, and ConversionCard reads a USD-to-PHP rate and its date from composition locals.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.data.Health
import com.zenravia.trading.data.MarketQuote
import com.zenravia.trading.data.Position
import com.zenravia.trading.data.Trade
import com.zenravia.trading.data.User
import com.zenravia.trading.ui.theme.Amber
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen entry point. Each list entry is one item block, and the trade rows are the only entries
 * keyed by id, so the other sections have no stable keys.
 */
@Composable
fun HomeScreen(
    user: User,
    health: Health,
    positions: List<Position>,
    quotes: List<MarketQuote>,
    trades: List<Trade>,
    refreshed: Long?,
    padding: PaddingValues,
    onViewHistory: () -> Unit
) {
    // A missing balance or equity is shown as 0.0, so the cards cannot tell an absent value from a
    // real zero.
    val balance = health.balance ?: 0.0
    val equity = health.equity ?: 0.0
    // Takes the first two trades in the order the list is given, or fewer if the list is shorter.
    // An empty list switches the layout to the empty message below.
    val recentTrades = trades.take(2)
    // Both P&L totals are computed from the full trades list, not from recentTrades, so they can
    // include trades that are not shown as rows.
    val todayPnl = trades.pnlSince(0)
    val weekPnl = trades.pnlSince(6)

    // The padding comes after the background, so the background fills the whole screen while the
    // content is inset by the scaffold padding.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AppBackground).padding(padding),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { userHeader(user) }
        item { LiveBridgeCard(health) }
        item { balanceSection(health, balance, equity) }
        item { positionsSection(health, positions) }
        item { ConversionCard(balance) }
        item { historyButton(onViewHistory) }
        // Rows are keyed by trade id, so the ids of the shown trades must be unique, because
        // LazyColumn rejects duplicate keys.
        if (recentTrades.isEmpty()) item { emptyTradesMessage() } else items(
            recentTrades.size,
            key = { recentTrades[it].id }
        ) { index -> recentTradeRow(recentTrades, index) }
        item { pnlSummary(todayPnl, weekPnl) }
        // The timestamp row is left out entirely while no refresh time is known.
        if (refreshed != null) item { refreshedStamp(refreshed) }
    }
}

/**
 * Status card for the MT5 bridge. The live flag worked out at the top drives every colour choice
 * in the card.
 */
@Composable
fun LiveBridgeCard(health: Health) {
    // Live only when the bridge is fresh and not in a waiting/stale/offline state
    val live = !health.stale && health.state.lowercase() !in listOf("waiting", "stale", "offline")
    val shape = RoundedCornerShape(22.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF063040),
                        Color(0xFF08243B),
                        Color(0xFF071A2E)
                    )
                ),
                shape
            )
            .border(1.dp, Mint.copy(alpha = 0.22f), shape)
            .padding(18.dp)
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(11.dp)
                        .background(if (live) Mint else Amber, CircleShape)
                )
                // The leading spaces keep the label apart from the dot. When not live, the raw
                // state is shown: state "waiting" gives "  MT5 WAITING", and a stale snapshot
                // whose state is "connected" still gives "  MT5 CONNECTED", but in amber.
                Text(
                    (if (live) "  MT5 LIVE" else "  MT5 ${health.state.uppercase()}"),
                    color = if (live) Mint else Amber,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
                Spacer(Modifier.weight(1f))
                // Joins only the non-blank parts. Symbol "EURUSD" with a blank timeframe gives
                // "EURUSD", and two blanks give "Waiting for chart".
                Text(
                    listOf(
                        health.symbol,
                        health.timeframe
                    ).filter { it.isNotBlank() }.joinToString("  •  ")
                        .ifBlank { "Waiting for chart" },
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        health.note.ifBlank { "Waiting for MT5 bridge sync" },
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The uptime label and its value are separate Texts in a Column, so the
                    // percentage is drawn on its own line under the label.
                    Text(
                        "Source: ${health.sourceMode}  •  Uptime ",
                        modifier = Modifier.padding(top = 10.dp),
                        color = SoftText,
                        fontSize = 11.sp
                    )
                    Text(
                        "${health.uptime}%",
                        color = Mint,
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    )
                }
                // Only the colour follows the bridge state. The curve itself is the same static
                // shape every time.
                MiniSparkline(
                    if (live) Mint else Amber,
                    Modifier
                        .width(112.dp)
                        .height(62.dp)
                )
            }
        }
    }
}

/**
 * Draws a fixed decorative line plus an end dot inside whatever size the modifier gives it. No
 * market data is read.
 */
@Composable
fun MiniSparkline(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Static sample curve, each value is a fraction of the canvas height
        val points =
            listOf(0.76f, 0.65f, 0.72f, 0.59f, 0.68f, 0.51f, 0.58f, 0.38f, 0.47f, 0.32f, 0.43f, 0.52f, 0.39f, 0.62f, 0.28f, 0.20f, 0.34f, 0.15f)
        val path = Path()
        points.forEachIndexed { index, value ->
            val x = size.width * index / (points.size - 1)
            // Canvas y grows downward, so smaller fractions sit higher. The final 0.15 puts the
            // end near the top, and the line reads as rising.
            val y = size.height * value
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 2.5f))
        // The dot's x is the full width and its y uses the last value, so it sits on the path's
        // final point.
        drawCircle(color, 3.5f, Offset(size.width, size.height * points.last()))
    }
}

/**
 * Large card showing a label, a USD figure and its peso equivalent. Callers pass both strings
 * already formatted.
 */
@Composable
fun MoneyCard(
    label: String,
    value: String,
    pesos: String,
    icon: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    PremiumCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(48.dp)
                    .background(accent.copy(alpha = 0.22f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(icon, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 24.sp)
            }
            Column(Modifier.padding(start = 13.dp)) {
                Text(label, color = SoftText, fontSize = 10.sp, letterSpacing = 0.8.sp)
                Text(
                    value,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 21.sp,
                    maxLines = 1
                )
                // Only the "≈ " prefix is added here. Formatting the peso amount is up to the
                // caller.
                Text(
                    "≈ $pesos",
                    color = Mint,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Compact metric tile used three times side by side in positionsSection.
 */
@Composable
fun SmallMetricCard(
    label: String,
    value: String,
    icon: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    PremiumCard(modifier = modifier) {
        Text(
            label,
            color = SoftText,
            fontSize = 9.sp,
            letterSpacing = .5.sp,
            maxLines = 1
        )
        // The value takes the accent colour only when the label is exactly "RISK", so renaming
        // that label turns the value white.
        Text(
            value,
            modifier = Modifier.padding(top = 6.dp),
            color = if (label == "RISK") accent else Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 19.sp,
            maxLines = 1
        )
        Box(
            Modifier
                .padding(top = 7.dp)
                .size(25.dp)
                .background(accent.copy(alpha = 0.20f), RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(icon, color = accent, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }
}

/**
 * Shows the balance in USD and PHP side by side with the rate used.
 */
@Composable
fun ConversionCard(balance: Double) {
    val rate = LocalUsdToPhp.current
    val rateDate = LocalUsdToPhpDate.current
    PremiumCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CONVERSION (USD → PHP)",
                modifier = Modifier.weight(1f),
                color = SoftText,
                fontSize = 11.sp,
                letterSpacing = 0.6.sp
            )
            Column(horizontalAlignment = Alignment.End) {
                // The rate comes from the composition local and is shown with two decimals.
                Text("1 USD = ₱${rate.format(2)}", color = Mint, fontSize = 11.sp)
                // A null rate date is shown as "Fallback rate".
                Text(rateDate?.let { "Rate $it" } ?: "Fallback rate", color = SoftText, fontSize = 8.sp)
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The USD side uses the plain money format, while the PHP side below uses php() on the
            // same balance.
            ConversionBox("USD", balance.moneyPlain(), Modifier.weight(1f))
            Box(
                Modifier
                    .size(42.dp)
                    .background(CardHighlight, CircleShape), contentAlignment = Alignment.Center
            ) {
                Text("⇄", color = Color.White, fontSize = 21.sp)
            }
            ConversionBox("PHP", balance.php(), Modifier.weight(1f), Mint)
        }
    }
}

@Composable
fun ConversionBox(label: String, value: String, modifier: Modifier, valueColor: Color = Color.White) {
    Box(
        modifier
            .background(CardHighlight, RoundedCornerShape(14.dp))
            .border(1.dp, CardStroke, RoundedCornerShape(14.dp))
            .padding(horizontal = 13.dp, vertical = 10.dp)
    ) {
        Column {
            Text(label, color = SoftText, fontSize = 10.sp)
            Text(
                value,
                color = valueColor,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp
            )
        }
    }
}

/**
 * Greeting row. A blank name falls back to the user's email, and the plan tier is always shown in
 * upper case.
 */
@Composable
fun userHeader(user: User) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(timeGreeting(), color = SoftText, fontSize = 13.sp)
            Text(user.name.ifBlank { user.email }, color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(
            user.planTier.uppercase(),
            color = Mint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.background(Mint.copy(alpha = 0.14f), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}

/**
 * Two money cards plus a free-margin line. balance and equity arrive from HomeScreen with nulls
 * already turned into 0.0.
 */
@Composable
fun balanceSection(health: Health, balance: Double, equity: Double) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        MoneyCard("BALANCE", balance.money(), balance.php(), "$", Mint, Modifier.weight(1f))
        // Equity is mint when it is at least the balance and amber otherwise. Balance 1000 with
        // equity 980 gives amber, and both values being 0.0 gives mint.
        MoneyCard("EQUITY", equity.money(), equity.php(), "≈", if (equity >= balance) Mint else Amber, Modifier.weight(1f))
    }
    // The account currency and free margin come from the same health snapshot.
    Text(
        "Free margin ${health.freeMargin.money()}  •  ${health.accountCurrency.ifBlank { "USD" }}",
        color = SoftText,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 6.dp)
    )
}

/**
 * Metric tiles followed by one row per open position. The rows are emitted with forEach inside a
 * single lazy item, so they are not lazily composed.
 */
@Composable
fun positionsSection(health: Health, positions: List<Position>) {
    // A position with a null profit adds 0.0 to the floating total.
    val floating = positions.sumOf { it.profit ?: 0.0 }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count reported by the health snapshot wins whenever it is non-null; only otherwise
        // is the local list size shown.
        SmallMetricCard("OPEN POSITIONS", (health.openPositions ?: positions.size).toString(), "▤", TerminalNavCyan, Modifier.weight(1f))
        SmallMetricCard("FLOATING P&L", floating.signedMoney(), "±", pnlColor(floating), Modifier.weight(1f))
        SmallMetricCard("RISK", "${health.risk}%", "!", Amber, Modifier.weight(1f))
    }
    positions.forEach { position ->
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            SymbolBadge(position.symbol)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(position.symbol, color = Color.White, fontWeight = FontWeight.Bold)
                    SideChip(position.side)
                }
                // Lots are shown with two decimals, and the entry price uses price() formatting.
                Text("${position.lot.format(2)} lots at ${position.entry.price()}", color = SoftText, fontSize = 11.sp)
            }
            ProfitText(position.profit)
        }
    }
}

/**
 * Section header with the history link.
 */
@Composable
fun historyButton(onViewHistory: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Recent trades", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // clickable comes before padding, so the 6dp padding is part of the tap target.
        Text("View history ›", color = TerminalNavCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onViewHistory).padding(6.dp))
    }
}

@Composable
fun emptyTradesMessage() {
    EmptyCard("No trades yet", "Closed MT5 trades appear here.")
}

/**
 * index comes from the items(recentTrades.size) call, so it always lies inside recentTrades.
 */
@Composable
fun recentTradeRow(recentTrades: List<Trade>, index: Int) {
    PremiumTradeRow(recentTrades[index])
}

@Composable
fun pnlSummary(todayPnl: Double, weekPnl: Double) {
    PnlSummaryCard(todayPnl, weekPnl)
}

/**
 * refreshed is taken as epoch milliseconds, as Date(long) expects, and is shown as 24-hour
 * HH:mm:ss in the device's default time zone.
 */
@Composable
fun refreshedStamp(refreshed: Long) {
    Text(
        "Last refreshed ${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(refreshed))}",
        color = SoftText,
        fontSize = 11.sp,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
    )
}
