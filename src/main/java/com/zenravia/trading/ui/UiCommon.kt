/*
 * Shared Compose building blocks and formatters for the trading screens: a dark colour palette, a
 * composition-local USD→PHP rate, cards and trade rows, and helpers that turn doubles into USD,
 * PHP and price strings. A Trade goes into PremiumTradeRow, which hands its symbol and side to
 * SymbolBadge and SideChip and shows its profit twice: in USD, and as a PHP estimate. The PHP
 * strings read LocalUsdToPhp.current, so php and phpSigned must be called during composition, and
 * a provider higher in the tree is what replaces the fallback rate. pnlSince sums the realized
 * profit of trades closed on or after a cutoff date.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.data.Trade
import com.zenravia.trading.ui.theme.Amber
import com.zenravia.trading.ui.theme.Danger
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

val AppBackground = Color(0xFF030D1C)
val CardBackground = Color(0xFF0A192D)
val CardHighlight = Color(0xFF13223A)
val CardStroke = Color(0xFF20324D)
val BottomBarColor = Color(0xFF071426)
val Purple = Color(0xFF8957F6)
val PurpleLight = Color(0xFFA17BFF)
val Blue = Color(0xFF39A2FF)

// Chat message bubble fills.
val ChatMineBubble = Color(0xFF69AFFF)
val ChatRecipientBubble = Color(0xFF9B7CFF)
val TerminalNavCyan = Color(0xFF27D9EE)

/** Default PHP per 1 USD. */
const val FallbackUsdToPhp = 56.79

/** USD→PHP rate and its date. */
val LocalUsdToPhp: ProvidableCompositionLocal<Double> = staticCompositionLocalOf { FallbackUsdToPhp }
/**
 * Null unless a provider supplies a date. Because both locals are static, changing a provided
 * value recomposes the whole subtree under that provider, not only the composables that read it.
 */
val LocalUsdToPhpDate: ProvidableCompositionLocal<String?> = staticCompositionLocalOf<String?> { null }

/**
 * Content is placed in a full-width Column padded by 15dp, so callers lay out children with
 * ColumnScope.
 */
@Composable
fun PremiumCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(19.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground, contentColor = Color.White),
        border = BorderStroke(1.dp, CardStroke),
    ) {
        Column(Modifier.fillMaxWidth().padding(15.dp), content = content)
    }
}

@Composable
fun ScreenHeading(title: String, subtitle: String) {
    Column(Modifier.padding(bottom = 4.dp)) {
        Text(title, color = Color.White, fontSize = 27.sp, fontWeight = FontWeight.Black)
        Text(subtitle, color = SoftText, fontSize = 13.sp)
    }
}

@Composable
fun PremiumTradeRow(trade: Trade) {
    // A trade with no profit is shown as 0.0, which counts as a gain: Mint accents and no plus
    // sign.
    val pnl = trade.profit ?: 0.0
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground, contentColor = Color.White),
        border = BorderStroke(1.dp, CardStroke),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .border(
                    width = 3.dp,
                    color = if (pnl >= 0) Mint else Danger,
                    shape = RoundedCornerShape(topStart = 17.dp, bottomStart = 17.dp),
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SymbolBadge(trade.symbol)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(trade.symbol, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    SideChip(trade.side)
                }
                // For example, lot 0.1 and price 1.08523 give "0.10 lots  •  1.08523", and price
                // 2345.6 gives "2345.60".
                Text(
                    "${trade.lot.format(2)} lots  •  ${trade.price.price()}  •  ${trade.time}",
                    color = SoftText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(pnl.signedMoney(), color = pnlColor(pnl), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    "≈ ${pnl.phpSigned()}",
                    color = pnlColor(pnl),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
    }
}

@Composable
fun SymbolBadge(symbol: String) {
    val symbolForClassification = symbol.uppercase()
    // The first match wins, so "EURJPY" gets € because EUR is checked before JPY. An unmatched
    // symbol shows its first two letters in upper case ("us30" gives "US"), and an empty or blank
    // symbol shows "FX".
    val (icon, color) = when {
        symbolForClassification.contains("GOLD") || symbolForClassification.contains("XAU") -> "◆" to Amber
        symbolForClassification.contains("EUR") -> "€" to Blue
        symbolForClassification.contains("GBP") -> "£" to PurpleLight
        symbolForClassification.contains("BTC") -> "₿" to Amber
        symbolForClassification.contains("JPY") -> "¥" to Danger
        else -> symbol.uppercase().take(2).ifBlank { "FX" } to Mint
    }
    Box(Modifier.size(43.dp).background(color.copy(alpha = .18f), CircleShape), contentAlignment = Alignment.Center) {
        Text(icon, color = color, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
fun SideChip(side: String) {
    // Any side containing "buy" in any case, such as "Buy Limit", is green. Every other value,
    // including unknown strings, is red.
    val isBuy = side.contains("buy", ignoreCase = true)
    Text(
        side.uppercase(),
        color = if (isBuy) Mint else Danger,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .padding(start = 8.dp)
            .background(if (isBuy) Mint.copy(alpha = .14f) else Danger.copy(alpha = .14f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
fun PnlSummaryCard(today: Double, week: Double) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(listOf(Color(0xFF11172F), Color(0xFF211443), Color(0xFF10162B))), RoundedCornerShape(19.dp))
            .border(1.dp, Purple.copy(alpha = .25f), RoundedCornerShape(19.dp))
            .padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            PnlColumn("TODAY'S P&L", today, Modifier.weight(1f))
            // A 1dp vertical divider between the two P&L columns.
            Box(Modifier.width(1.dp).height(54.dp).background(CardStroke))
            PnlColumn("WEEK P&L", week, Modifier.weight(1f).padding(start = 18.dp))
            // The bar heights are fixed in MiniBars, so this chart does not reflect today or week.
            MiniBars(color = PurpleLight, modifier = Modifier.width(82.dp).height(50.dp))
        }
    }
}

@Composable
fun PnlColumn(label: String, value: Double, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = SoftText, fontSize = 10.sp)
        Text(value.signedMoney(), color = pnlColor(value), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("≈ ${value.phpSigned()}", color = pnlColor(value), fontSize = 11.sp)
    }
}

@Composable
fun MiniBars(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Each value is a fraction of the canvas height. Bars grow up from the bottom edge because
        // their top is height × (1 − h).
        val heights = listOf(.35f, .62f, .47f, .88f, .69f)
        val gap = size.width * .06f
        // Bars fill the width with equal gaps between them.
        val barWidth = (size.width - (heights.size - 1) * gap) / heights.size
        heights.forEachIndexed { i, h ->
            drawRoundRect(
                color = color.copy(alpha = .28f + h * .45f),
                topLeft = Offset(i * (barWidth + gap), size.height * (1f - h)),
                size = Size(barWidth, size.height * h),
                cornerRadius = CornerRadius(5f, 5f),
            )
        }
    }
}

@Composable
fun ProfitText(profit: Double?) {
    // Null profit is shown as "$0.00" in Mint.
    val value = profit ?: 0.0
    Column(horizontalAlignment = Alignment.End) {
        Text(value.signedMoney(), color = pnlColor(value), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("≈ ${value.phpSigned()}", color = pnlColor(value), fontSize = 10.sp)
    }
}

@Composable
fun EmptyCard(title: String, detail: String) {
    // Wrapped in PremiumCard, so empty states get the same border and padding as other cards.
    PremiumCard {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            Text(detail, color = SoftText, fontSize = 12.sp, modifier = Modifier.padding(top = 5.dp))
        }
    }
}

/**
 * The default is read from the device clock at each call. Hours 5–11 give morning and 12–17 give
 * afternoon. Anything else, such as 4 or 18, gives evening.
 */
fun timeGreeting(hour: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) = when (hour) {
    in 5..11 -> "Good morning"
    in 12..17 -> "Good afternoon"
    else -> "Good evening"
}

// Sum realized profit of trades closed within the last `daysBack` days (inclusive of today).
fun List<Trade>.pnlSince(daysBack: Long): Double {
    // The cutoff is today's date in the system zone minus daysBack. With daysBack = 0 only trades
    // closed today count; with daysBack = 1, trades closed yesterday or today count.
    val cutoff = LocalDate.now().minusDays(daysBack)
    return this
        .filter { t -> t.closedAt?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.let { !it.isBefore(cutoff) } == true }
        .sumOf { it.profit ?: 0.0 }
}

/**
 * Zero is coloured as a gain.
 */
fun pnlColor(value: Double) = if (value >= 0) Mint else Danger

/**
 * This nullable overload returns an em dash for null. Non-null receivers resolve to the overload
 * below.
 */
fun Double?.money(): String = this?.let { NumberFormat.getCurrencyInstance(Locale.US).format(it) } ?: "—"
fun Double.money(): String = NumberFormat.getCurrencyInstance(Locale.US).format(this)
/**
 * A new formatter is built on each call. It always gives two decimals with US grouping: 1234.5
 * gives "1,234.50".
 */
fun Double.moneyPlain(): String = NumberFormat.getNumberInstance(Locale.US).apply {
    minimumFractionDigits = 2
    maximumFractionDigits = 2
}.format(this)
/**
 * A plus is added only for values above zero: 12.5 gives "+$12.50". Zero gets no sign, and
 * negatives keep the currency format's own negative form.
 */
fun Double.signedMoney(): String = "${if (this > 0) "+" else ""}${this.money()}"
/**
 * Converts USD to PHP using the provided rate. With the fallback 56.79, 10.0 gives "₱567.90".
 */
@Composable fun Double.php(): String = "₱${(LocalUsdToPhp.current * this).moneyPlain()}"
/**
 * With the fallback rate, 2.0 gives "+₱113.58". Zero has no sign.
 */
@Composable fun Double.phpSigned(): String = "${if (this > 0) "+" else ""}₱${(LocalUsdToPhp.current * this).moneyPlain()}"
/**
 * Values below 1,000 in absolute size get five decimals, as for FX quotes: 1.08523 stays
 * "1.08523". Larger values get two, with no grouping: 2345.6 gives "2345.60".
 */
fun Double.price(): String = format(if (abs(this) >= 1_000) 2 else 5)
/**
 * Locale.US keeps '.' as the decimal separator whatever the device locale.
 */
fun Double.format(decimals: Int): String = "%.${decimals}f".format(Locale.US, this)
