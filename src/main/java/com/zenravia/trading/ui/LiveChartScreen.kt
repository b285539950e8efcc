/*
 * Draws the live trading tab as one scrolling list: chart header, market and timeframe chips, a
 * candle chart of the latest bars, the bot's status, trade and cancel buttons, open positions and
 * an editor for the strategy script. Every value arrives as a parameter and every action leaves
 * through a callback, so a market or timeframe request shows only as pending until the caller
 * sends back a new snapshot. commandUpdating disables all trading controls at once, and scriptBusy
 * does the same for every script action. The only local state lives in the script editor: the
 * rename text and the two template dialogs.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.data.BotStatus
import com.zenravia.trading.data.Candle
import com.zenravia.trading.data.ChartSnapshot
import com.zenravia.trading.data.Health
import com.zenravia.trading.data.KslActivationTarget
import com.zenravia.trading.data.KslDiagnostic
import com.zenravia.trading.data.KslVersion
import com.zenravia.trading.data.MarketQuote
import com.zenravia.trading.data.Position
import com.zenravia.trading.data.StrategyTemplate
import com.zenravia.trading.data.TimeframeSyncState
import com.zenravia.trading.ui.theme.Amber
import com.zenravia.trading.ui.theme.Danger
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText

/**
 * Fixed order of the timeframe chips; the chart's timeframe is matched against these ignoring
 * case, so a timeframe outside the list leaves no chip selected.
 */
private val ChartTimeframes = listOf("M1", "M5", "M15", "M30", "H1", "H4", "D1")

@Composable
fun LiveChartScreen(
    chart: ChartSnapshot,
    health: Health,
    botStatus: BotStatus,
    positions: List<Position>,
    quotes: List<MarketQuote>,
    chartRefreshing: Boolean,
    commandUpdating: Boolean,
    requestedTimeframeParam: String?,
    timeframeSync: TimeframeSyncState,
    scriptSource: String,
    scriptSavedSource: String,
    scriptVersions: List<KslVersion>,
    activeScriptVersionId: Long?,
    strategyTarget: KslActivationTarget,
    scriptTemplates: List<StrategyTemplate>,
    scriptDiagnostics: List<KslDiagnostic>,
    scriptValid: Boolean,
    scriptBusy: Boolean,
    innerPadding: PaddingValues,
    onRefresh: () -> Unit,
    onRequestTimeframe: (String) -> Unit,
    onRequestMarket: (String) -> Unit,
    onTrade: (String) -> Unit,
    onCancelOrder: (Long?) -> Unit,
    onSourceChange: (String) -> Unit,
    onRenameStrategy: (String) -> Unit,
    onValidateScript: () -> Unit,
    onSelectVersion: (Long) -> Unit,
    onUseTemplate: (Long) -> Unit,
    onStopStrategy: () -> Unit,
    onSaveAndActivateScript: () -> Unit,
    onSaveOnlyScript: () -> Unit,
) {
    // Each section gets only the slice of state and callbacks it uses, in the order drawn.
    LazyColumn(
        Modifier.fillMaxSize().background(AppBackground).padding(innerPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ChartHeader(chart, health, chartRefreshing, timeframeSync, onRefresh) }
        item { MarketPicker(chart.symbol, quotes, commandUpdating, onRequestMarket) }
        item { TimeframeRow(chart.timeframe, requestedTimeframeParam, commandUpdating, onRequestTimeframe) }
        // Fixed 220dp height; the chart itself keeps only the latest 80 bars.
        item { CandleChart(chart.bars, Modifier.fillMaxWidth().height(220.dp)) }
        item { BotStatusCard(botStatus) }
        item { TradeButtons(chart.symbol, commandUpdating, onTrade, onCancelOrder) }
        item { OpenPositions(positions, commandUpdating, onCancelOrder) }
        item {
            ScriptBuilder(
                scriptSource, scriptSavedSource, scriptVersions, activeScriptVersionId, strategyTarget, scriptTemplates,
                scriptDiagnostics, scriptValid, scriptBusy, onSourceChange, onRenameStrategy, onValidateScript, onSelectVersion,
                onUseTemplate, onStopStrategy, onSaveAndActivateScript, onSaveOnlyScript,
            )
        }
    }
}

@Composable
private fun ChartHeader(chart: ChartSnapshot, health: Health, refreshing: Boolean, sync: TimeframeSyncState, onRefresh: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${chart.symbol} · ${chart.timeframe}", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            // Bid and ask use the chart's own digit count; when health is stale the MT5 state
            // replaces "live", and the timeframe sync status and revision are appended.
            Text(
                "Bid ${chart.bid.format(chart.digits)}  Ask ${chart.ask.format(chart.digits)}  •  ${if (health.stale) "MT5 ${health.state}" else "MT5 live"}  •  sync ${sync.status} r${sync.revision}",
                color = SoftText,
                fontSize = 11.sp,
            )
        }
        // Disabled while a refresh runs, so taps during a refresh do nothing.
        Text(if (refreshing) "Refreshing…" else "Refresh", color = TerminalNavCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(enabled = !refreshing, onClick = onRefresh).padding(6.dp))
    }
}

@Composable
private fun MarketPicker(active: String, quotes: List<MarketQuote>, commandUpdating: Boolean, onRequestMarket: (String) -> Unit) {
    // With no quotes the row is left out entirely rather than drawn empty.
    if (quotes.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        quotes.forEach { quote ->
            ChipButton(quote.symbol, selected = quote.symbol.equals(active, true), pending = false, enabled = !commandUpdating) { onRequestMarket(quote.symbol) }
        }
    }
}

@Composable
private fun TimeframeRow(active: String, requested: String?, commandUpdating: Boolean, onRequestTimeframe: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ChartTimeframes.forEach { timeframe ->
            ChipButton(timeframe, selected = timeframe.equals(active, true), pending = timeframe == requested, enabled = !commandUpdating, modifier = Modifier.weight(1f)) {
                onRequestTimeframe(timeframe)
            }
        }
    }
}

@Composable
private fun ChipButton(label: String, selected: Boolean, pending: Boolean, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Pending outranks selected in color, so a chip both selected and pending is amber. Example:
    // chart on M15 with H1 requested shows M15 in mint and "H1…" in amber; once the snapshot
    // reports H1 while H1 is still requested, H1 is amber without the ellipsis.
    val accent = if (pending) Amber else Mint
    Text(
        if (pending && !selected) "$label…" else label,
        color = if (selected || pending) accent else SoftText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = modifier
            .background(if (selected || pending) accent.copy(alpha = 0.14f) else CardBackground, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
    )
}

/** Candles of the chart, scaled to the visible range: mint when up, danger when down. */
@Composable
private fun CandleChart(bars: List<Candle>, modifier: Modifier) {
    // Only the last 80 bars are drawn, and the price scale comes from these bars alone.
    val visible = bars.takeLast(80)
    Canvas(modifier.background(CardBackground, RoundedCornerShape(16.dp)).padding(10.dp)) {
        // No bars leaves just the empty card background.
        if (visible.isEmpty()) return@Canvas
        val high = visible.maxOf { it.high }
        val low = visible.minOf { it.low }
        // A zero range would divide by zero, so it falls back to 1.0; every price then equals high
        // and maps to the top edge.
        val range = (high - low).takeIf { it > 0 } ?: 1.0
        val step = size.width / visible.size
        // Maps the highest price to y 0 and the lowest to the full height: with high 1.2, low 1.0
        // and height 200 px, a price of 1.1 lands at 200 × 0.1 / 0.2 = 100.
        fun y(price: Double) = (size.height * (high - price) / range).toFloat()
        visible.forEachIndexed { index, candle ->
            val color = if (candle.close >= candle.open) Mint else Danger
            // Each bar gets an equal slot of the width with its wick in the middle: 80 bars on 400
            // px give a step of 5, so bar 0's wick is at x 2.5.
            val x = step * index + step / 2
            drawLine(color, Offset(x, y(candle.high)), Offset(x, y(candle.low)), 1.5f)
            val top = y(maxOf(candle.open, candle.close))
            val bottom = y(minOf(candle.open, candle.close))
            // The body spans 70% of the slot, centered on the wick, and is at least 1 px tall so a
            // candle whose open equals its close still shows.
            drawRect(color, Offset(x - step * 0.35f, top), Size(step * 0.7f, maxOf(bottom - top, 1f)))
        }
    }
}

@Composable
private fun BotStatusCard(bot: BotStatus) {
    PremiumCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(bot.botName, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Only the exact mode "OFF" is shown in the danger color; any other mode is shown in
            // mint.
            Text("AutoTrade ${bot.effectiveAutoTradeMode}", color = if (bot.effectiveAutoTradeMode == "OFF") Danger else Mint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Text("Signal ${bot.tradePlanStatus}  •  Gate ${bot.botGate}", color = SoftText, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        Text(bot.botReason, color = SoftText, fontSize = 12.sp)
        Text("Last command: ${bot.mobileCommandStatus} — ${bot.mobileCommandReason}", color = SoftText, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun TradeButtons(symbol: String, commandUpdating: Boolean, onTrade: (String) -> Unit, onCancelOrder: (Long?) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each button passes only its side string to onTrade; the symbol appears in the label
        // alone.
        listOf("BUY" to Mint, "SELL" to Danger).forEach { (side, color) ->
            Button(
                onClick = { onTrade(side) },
                enabled = !commandUpdating,
                modifier = Modifier.weight(1f).height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = AppBackground),
            ) { Text("$side $symbol", fontWeight = FontWeight.Bold, maxLines = 1) }
        }
    }
    // Passes null to the same callback that each position row calls with its ticket.
    OutlinedButton(onClick = { onCancelOrder(null) }, enabled = !commandUpdating, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text("Cancel pending orders", color = Amber)
    }
}

@Composable
private fun OpenPositions(positions: List<Position>, commandUpdating: Boolean, onCancelOrder: (Long?) -> Unit) {
    PremiumCard(Modifier.fillMaxWidth()) {
        Text("Open positions", color = Color.White, fontWeight = FontWeight.Bold)
        if (positions.isEmpty()) Text("No open positions.", color = SoftText, fontSize = 12.sp)
        positions.forEach { position ->
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${position.side} ${position.symbol} #${position.ticket}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("${position.lot.format(2)} lots at ${position.entry.price()}", color = SoftText, fontSize = 11.sp)
                }
                ProfitText(position.profit)
                // Disabled together with every other trading control while a command is in flight.
                TextButton(onClick = { onCancelOrder(position.ticket) }, enabled = !commandUpdating) { Text("Close", color = Danger) }
            }
        }
    }
}

@Composable
private fun ScriptBuilder(
    source: String,
    savedSource: String,
    versions: List<KslVersion>,
    activeVersionId: Long?,
    target: KslActivationTarget,
    templates: List<StrategyTemplate>,
    diagnostics: List<KslDiagnostic>,
    valid: Boolean,
    busy: Boolean,
    onSourceChange: (String) -> Unit,
    onRename: (String) -> Unit,
    onValidate: () -> Unit,
    onSelectVersion: (Long) -> Unit,
    onUseTemplate: (Long) -> Unit,
    onStop: () -> Unit,
    onSaveAndActivate: () -> Unit,
    onSaveOnly: () -> Unit,
) {
    // Saved across recreation, unlike the two dialog states below, which start closed again.
    var newName by rememberSaveable { mutableStateOf("") }
    // A non-null value opens the matching dialog: previewTemplate shows a template's source,
    // pendingTemplateId asks before a template replaces unsaved edits.
    val previewTemplate = remember { mutableStateOf<StrategyTemplate?>(null) }
    val pendingTemplateId = remember { mutableStateOf<Long?>(null) }
    // Unsaved means a non-blank source that differs from the saved one; an emptied editor never
    // counts as unsaved.
    val dirty = source.isNotBlank() && source != savedSource
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = Mint, unfocusedBorderColor = CardStroke)

    // Both dismissing and Close only clear the state; a preview applies nothing.
    previewTemplate.value?.let { template ->
        AlertDialog(
            onDismissRequest = { previewTemplate.value = null },
            title = { Text(template.name) },
            text = { Text(template.source, fontFamily = FontFamily.Monospace, fontSize = 11.sp) },
            confirmButton = { TextButton(onClick = { previewTemplate.value = null }) { Text("Close") } },
        )
    }
    // Replace clears the dialog first and then applies the template through onUseTemplate;
    // dismissing or Keep editing drops the request.
    pendingTemplateId.value?.let { templateId ->
        AlertDialog(
            onDismissRequest = { pendingTemplateId.value = null },
            title = { Text("Replace unsaved edits?") },
            text = { Text("The template replaces the script you have not saved.") },
            confirmButton = { TextButton(onClick = { pendingTemplateId.value = null; onUseTemplate(templateId) }) { Text("Replace") } },
            dismissButton = { TextButton(onClick = { pendingTemplateId.value = null }) { Text("Keep editing") } },
        )
    }

    PremiumCard(Modifier.fillMaxWidth()) {
        Text("Strategy script", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Unsaved edits take precedence over the validated mark; a blank symbol shows as a dash
        // and a blank status as inactive.
        Text(
            "Target: ${target.symbol.ifBlank { "—" }} ${target.timeframe} • ${target.status.ifBlank { "inactive" }}" +
                if (dirty) " • unsaved edits" else if (valid) " • validated" else "",
            color = SoftText,
            fontSize = 11.sp,
        )
        // The caller owns the text: each edit goes to onSourceChange and the field shows whatever
        // source comes back.
        OutlinedTextField(
            value = source,
            onValueChange = onSourceChange,
            label = { Text("Script source") },
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
            modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp).padding(top = 8.dp),
            colors = fieldColors,
        )
        // Each diagnostic is listed with its line and column in the danger color below the editor.
        diagnostics.forEach {
            Text("Line ${it.line}, column ${it.column}: ${it.message}", color = Danger, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text("Strategy name") }, singleLine = true, modifier = Modifier.weight(1f), colors = fieldColors)
            // Enabled only with a non-blank name and no script action running; the name stays in
            // the field after renaming.
            TextButton(onClick = { onRename(newName) }, enabled = !busy && newName.isNotBlank()) { Text("Rename") }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // All script actions share the busy flag, so one running action blocks the others.
            OutlinedButton(onClick = onValidate, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Validate", maxLines = 1) }
            OutlinedButton(onClick = onSaveOnly, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Save only", maxLines = 1) }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onSaveAndActivate, enabled = !busy, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Mint, contentColor = AppBackground)) {
                Text("Save & activate", maxLines = 1)
            }
            // Stopping needs an active version id.
            OutlinedButton(onClick = onStop, enabled = !busy && activeVersionId != null, modifier = Modifier.weight(1f)) { Text("Stop strategy", maxLines = 1) }
        }
        if (versions.isNotEmpty()) Text("Versions", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        // Rows are clickable unless busy and pass their id to onSelectVersion; the active version
        // is marked and drawn in mint.
        versions.forEach { version ->
            Text(
                "#${version.id} ${version.status}${if (version.id == activeVersionId) " (active)" else ""} · ${version.timeframe} · ${version.createdAt}",
                color = if (version.id == activeVersionId) Mint else SoftText,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { onSelectVersion(version.id) }.padding(vertical = 5.dp),
            )
        }
        if (templates.isNotEmpty()) Text("Templates", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        // Each row receives busy, dirty, onUseTemplate and both dialog states.
        templates.forEach { template ->
            TemplateRowContent(template, busy, dirty, onUseTemplate, previewTemplate, pendingTemplateId)
        }
    }
}
