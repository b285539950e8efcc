/*
 * Drives the chart screen and its mobile commands to MT5: chart refreshes, timeframe changes,
 * manual BUY/SELL orders and cancels. Each command validates the shared state, sends one API
 * request, then polls tradingSync and merges every snapshot into state until MT5 confirms, fails
 * or the attempts run out. The mobileCommandUpdating flag serializes the three commands, so a
 * second command is ignored while one is polling. A timeframe left unconfirmed stays in
 * requestedChartTimeframe, and a later refreshChart clears it once chart and bot both report it.
 * Orders and cancels are sent only after a synced timeframe revision for the same symbol exists.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.BotStatus
import com.zenravia.trading.data.ChartApi
import com.zenravia.trading.data.TradingSyncSnapshot
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChartViewModel(application: Application) : BaseAppViewModel(application) {
    /**
     * Chart endpoints come from the runtime shared by the base view model, so every call in this
     * class uses that one client.
     */
    private val api: ChartApi = runtime.api.chart
    /**
     * Kept apart from state.chartRefreshing and set before the coroutine is launched, so a second
     * call made before the first coroutine runs is still rejected.
     */
    private var chartRefreshInFlight = false

    /**
     * A silent refresh keeps any existing error, both when it starts and when it fails, so
     * background polling does not wipe a message the user has not read yet.
     */
    fun refreshChart(silent: Boolean = false) {
        if (state.user == null || chartRefreshInFlight) return
        chartRefreshInFlight = true
        viewModelScope.launch {
            try {
                state = state.copy(chartRefreshing = true, error = if (silent) state.error else null)
                val result = runCatching { api.tradingSync(includeChartPayload = true) }
                result.onSuccess { snapshot ->
                    val pending = state.requestedChartTimeframe
                    // The pending request is cleared only when both chart and bot report it,
                    // compared without case. For example, with pending "H1", a chart at "h1" and a
                    // bot still at "M15" keep it pending. With no pending value, the null result
                    // compares false.
                    val requestConfirmed = pending?.let { requested ->
                        snapshot.chart.timeframe.equals(requested, true) && snapshot.botStatus.timeframe.equals(requested, true)
                    } == true
                    state = state.copy(
                        health = snapshot.health,
                        positions = snapshot.positions,
                        botStatus = snapshot.botStatus,
                        chart = snapshot.chart,
                        timeframeSync = snapshot.timeframeSync,
                        requestedChartTimeframe = if (requestConfirmed) null else state.requestedChartTimeframe,
                        chartRefreshing = false
                    )
                }.onFailure { throwable ->
                    state = state.copy(
                        chartRefreshing = false,
                        error = if (silent) state.error else friendlyError(throwable)
                    )
                }
            } finally {
                // Runs even if the coroutine is cancelled, so the in-flight guard cannot stay
                // stuck and block every later refresh.
                chartRefreshInFlight = false
                // Covers a cancellation or exception that skips both result branches, which would
                // otherwise leave the refreshing indicator on.
                if (state.chartRefreshing) {
                    state = state.copy(chartRefreshing = false)
                }
            }
        }
    }

    /**
     * Returns the launched Job. The guard runs inside the coroutine, so a call made while another
     * command is updating still returns a Job that finishes at once.
     */
    fun selectChartTimeframe(timeframe: String): Job = viewModelScope.launch {
        if (state.user == null || state.mobileCommandUpdating) return@launch
        // Input is normalised before validation, so " h1 " becomes "H1" and passes the whitelist
        // check below.
        val requested = timeframe.trim().uppercase()
        if (requested !in setOf("M1", "M5", "M15", "M30", "H1", "H4", "D1")) {
            state = state.copy(error = "Unsupported MT5 timeframe: $requested")
            return@launch
        }
        // The chart symbol is preferred and the health symbol is the fallback. Blank values and
        // the "---" placeholder count as missing in both.
        val symbol = state.chart.symbol.takeIf { it.isNotBlank() && it != "---" }
            ?: state.health.symbol.takeIf { it.isNotBlank() && it != "---" }
        if (symbol == null) {
            state = state.copy(error = "The active MT5 chart symbol is unavailable.")
            return@launch
        }
        if (state.health.stale) {
            state = state.copy(error = "MT5 is not synchronized yet. Wait for the live bridge before changing timeframe.")
            return@launch
        }

        // Sets the pending timeframe before the request is sent, so refreshChart can start
        // matching it against snapshots while this command is still polling.
        state = state.copy(
            mobileCommandUpdating = true,
            message = null,
            error = null,
            requestedChartTimeframe = requested
        )
        // A failed request clears the pending timeframe in onFailure, because nothing was sent to
        // MT5 for it.
        val receiptResult = runCatching { api.selectMobileTimeframe(symbol, requested) }
        receiptResult.onSuccess { receipt ->
            var confirmed: TradingSyncSnapshot? = null
            // Poll until MT5 reports the timeframe as applied to both chart and bot, or as failed.
            for (attempt in 1..16) {
                // Sixteen attempts at 1,250 ms give about 20 seconds of waiting. The delay comes
                // before each sync, so the first poll happens 1.25 s after the receipt.
                delay(1_250)
                // A failed sync is skipped and still uses up one of the sixteen attempts.
                val snapshot = runCatching { api.tradingSync() }.getOrNull() ?: continue
                state = state.copy(
                    health = snapshot.health,
                    positions = snapshot.positions,
                    botStatus = snapshot.botStatus,
                    chart = snapshot.chart,
                    timeframeSync = snapshot.timeframeSync
                )
                // A failure counts only when it names this request, so a stale failure for another
                // timeframe does not end the loop.
                if (snapshot.timeframeSync.status.equals("failed", ignoreCase = true) && snapshot.timeframeSync.requested.equals(requested, ignoreCase = true)) break
                val chartMatches = snapshot.chart.timeframe.equals(requested, ignoreCase = true)
                val botMatches = snapshot.botStatus.timeframe.equals(requested, ignoreCase = true)
                if (snapshot.timeframeSync.status.equals("synced", ignoreCase = true) && chartMatches && botMatches) {
                    confirmed = snapshot
                    break
                }
            }
            // Reads the last merged sync, not the loop variable. If every poll failed, this is
            // whatever sync was in state before the command.
            val currentSync = state.timeframeSync
            val failedMessage = if (currentSync.status.equals("failed", ignoreCase = true) && currentSync.requested.equals(requested, ignoreCase = true)) {
                currentSync.error.ifBlank { "MT5 did not apply $requested." }
            } else null
            // When confirmed, the merged status is "synced", so failedMessage is null here and the
            // error is cleared.
            state = if (confirmed != null) {
                state.copy(
                    mobileCommandUpdating = false,
                    requestedChartTimeframe = null,
                    message = "Chart and Bot synchronized to $requested.",
                    error = failedMessage
                )
            } else {
                // On timeout without failure the request stays pending, so a later refreshChart
                // can confirm it. The receipt's message is shown, or a waiting text if it is
                // blank.
                state.copy(
                    mobileCommandUpdating = false,
                    requestedChartTimeframe = if (failedMessage != null) null else requested,
                    message = if (failedMessage != null) null
                        else receipt.message.ifBlank { "$requested requested. Waiting for one MT5 shared sync." },
                    error = failedMessage
                )
            }
        }.onFailure { throwable ->
            state = state.copy(
                mobileCommandUpdating = false,
                requestedChartTimeframe = null,
                error = friendlyError(throwable)
            )
        }
    }

    /**
     * Branch order matters. "INACTIVE" reaches the OFF branch before the ON branch could match its
     * "ACTIVE", and "MANUAL" maps to WATCH. Text that matches no branch gives UNKNOWN, which
     * callers do not block.
     */
    private fun normalizeAutoTradeMode(value: String): String {
        return when {
            value.contains("WATCH", ignoreCase = true) ||
                value.contains("MANUAL", ignoreCase = true) -> "WATCH"
            value.contains("OFF", ignoreCase = true) ||
                value.contains("PAUSED", ignoreCase = true) ||
                value.contains("INACTIVE", ignoreCase = true) ||
                value.equals("FALSE", ignoreCase = true) -> "OFF"
            value.contains("ON", ignoreCase = true) ||
                value.contains("ACTIVE", ignoreCase = true) ||
                value.equals("TRUE", ignoreCase = true) -> "ON"
            else -> "UNKNOWN"
        }
    }

    fun submitManualTrade(side: String, symbol: String): Job = viewModelScope.launch {
        if (state.user == null || state.mobileCommandUpdating) return@launch
        val cleanSide = side.trim().uppercase()
        val cleanSymbol = symbol.trim()
        // The side must be exactly BUY or SELL after trimming and upper-casing. Any failed check
        // shows the symbol message, including a bad side.
        if (cleanSide !in setOf("BUY", "SELL") || cleanSymbol.isBlank() || cleanSymbol == "---") {
            state = state.copy(error = "Unable to send the trade command because the chart symbol is unavailable.")
            return@launch
        }
        if (state.botStatus.isStale || state.health.stale) {
            state = state.copy(error = "MT5 is not synchronized yet. Wait for the live bridge before placing an order.")
            return@launch
        }
        val timeframeSync = state.timeframeSync
        // The order is tied to the revision MT5 confirmed for this symbol. A revision of zero or
        // less, or a confirmed symbol that differs (compared without case), means there is no
        // usable revision to send.
        if (!timeframeSync.status.equals("synced", ignoreCase = true) ||
            timeframeSync.revision <= 0L ||
            !timeframeSync.confirmedSymbol.equals(cleanSymbol, ignoreCase = true)) {
            state = state.copy(error = "The chart symbol/revision is not confirmed by MT5. Refresh before placing an order.")
            return@launch
        }
        // Only OFF blocks the order. WATCH and UNKNOWN modes pass through.
        val autoTradeMode = normalizeAutoTradeMode(state.botStatus.effectiveAutoTradeMode)
        if (autoTradeMode == "OFF") {
            state = state.copy(error = "AutoTrade is OFF. Set it to ON or MANUAL before using BUY/SELL.")
            return@launch
        }

        state = state.copy(mobileCommandUpdating = true, message = null, error = null)
        // Sends the revision read at validation time, not any newer one that polling may merge
        // later.
        val receiptResult = runCatching { api.submitManualTrade(cleanSide, cleanSymbol, timeframeSync.revision) }
        receiptResult.onSuccess { receipt ->
            var ackStatus: BotStatus? = null
            // Poll until MT5 acknowledges the command nonce.
            for (attempt in 1..12) {
                // Twelve attempts at 1,500 ms give about 18 seconds of waiting for the
                // acknowledgement.
                delay(1_500)
                val snapshot = runCatching { api.tradingSync() }.getOrNull() ?: continue
                state = state.copy(
                    health = snapshot.health,
                    positions = snapshot.positions,
                    botStatus = snapshot.botStatus,
                    chart = snapshot.chart,
                    timeframeSync = snapshot.timeframeSync
                )
                // Uses >= so that an acknowledgement of a later command also counts as covering
                // this nonce.
                if (snapshot.botStatus.mobileCommandAckNonce >= receipt.nonce) {
                    ackStatus = snapshot.botStatus
                    break
                }
            }
            val latestStatus = ackStatus
            // If MT5 acknowledges with a status that matches neither the success list nor the
            // failure list, both message and error end up null.
            state = state.copy(
                mobileCommandUpdating = false,
                message = when {
                    latestStatus == null -> "$cleanSide request sent for $cleanSymbol. Waiting for MT5 confirmation."
                    latestStatus.mobileCommandStatus.contains("ACCEPT", true) ||
                        latestStatus.mobileCommandStatus.contains("OPEN", true) ||
                        latestStatus.mobileCommandStatus.contains("OK", true) ->
                        "$cleanSide order confirmed by MT5 for $cleanSymbol."
                    else -> null
                },
                error = when {
                    latestStatus == null -> null
                    latestStatus.mobileCommandStatus.contains("BLOCK", true) ||
                        latestStatus.mobileCommandStatus.contains("FAIL", true) ||
                        latestStatus.mobileCommandStatus.contains("REJECT", true) ->
                        latestStatus.mobileCommandReason.ifBlank { "$cleanSide order was blocked by MT5." }
                    else -> null
                }
            )
        }.onFailure { error ->
            state = state.copy(mobileCommandUpdating = false, error = friendlyError(error))
        }
    }

    /**
     * Only whether a ticket was given reaches the API. The ticket value itself is not sent.
     */
    fun cancelOrder(symbol: String, positionTicket: Long?): Job = viewModelScope.launch {
        if (state.user == null || state.mobileCommandUpdating) return@launch
        val cleanSymbol = symbol.trim()
        if (cleanSymbol.isBlank() || cleanSymbol == "---") {
            state = state.copy(error = "Unable to cancel because the active MT5 symbol is unavailable.")
            return@launch
        }
        if (state.botStatus.isStale || state.health.stale) {
            state = state.copy(error = "MT5 is not synchronized yet. Wait for the live bridge before cancelling.")
            return@launch
        }
        // Uses the same revision gate as manual orders: a synced status, a positive revision and
        // the same confirmed symbol.
        val timeframeSync = state.timeframeSync
        if (!timeframeSync.status.equals("synced", ignoreCase = true) ||
            timeframeSync.revision <= 0L ||
            !timeframeSync.confirmedSymbol.equals(cleanSymbol, ignoreCase = true)) {
            state = state.copy(error = "The chart symbol/revision is not confirmed by MT5. Refresh before cancelling or closing.")
            return@launch
        }

        state = state.copy(mobileCommandUpdating = true, message = null, error = null)
        val receiptResult = runCatching {
            api.cancelOrder(cleanSymbol, positionTicket != null, timeframeSync.revision)
        }
        receiptResult.onSuccess { receipt ->
            var ackStatus: BotStatus? = null
            // Poll until MT5 acknowledges the command nonce.
            for (attempt in 1..12) {
                // Uses the same twelve attempts at 1.5 s as manual orders, so the wait is about 18
                // seconds.
                delay(1_500)
                val snapshot = runCatching { api.tradingSync() }.getOrNull() ?: continue
                state = state.copy(
                    health = snapshot.health,
                    positions = snapshot.positions,
                    botStatus = snapshot.botStatus,
                    chart = snapshot.chart,
                    timeframeSync = snapshot.timeframeSync
                )
                // Uses the same nonce acknowledgement rule as manual orders, where any
                // acknowledged nonce at or above the receipt's counts.
                if (snapshot.botStatus.mobileCommandAckNonce >= receipt.nonce) {
                    ackStatus = snapshot.botStatus
                    break
                }
            }
            val latestStatus = ackStatus
            state = state.copy(
                mobileCommandUpdating = false,
                message = when {
                    latestStatus == null -> "Cancel request sent for $cleanSymbol. Waiting for MT5 confirmation."
                    // On success MT5's reason text is shown when present. Unlike orders, "OPEN"
                    // does not count as a confirmation here.
                    latestStatus.mobileCommandStatus.contains("ACCEPT", true) ||
                        latestStatus.mobileCommandStatus.contains("OK", true) ->
                        latestStatus.mobileCommandReason.ifBlank { "Cancel confirmed by MT5 for $cleanSymbol." }
                    else -> null
                },
                error = when {
                    latestStatus == null -> null
                    latestStatus.mobileCommandStatus.contains("BLOCK", true) ||
                        latestStatus.mobileCommandStatus.contains("FAIL", true) ||
                        latestStatus.mobileCommandStatus.contains("REJECT", true) ->
                        latestStatus.mobileCommandReason.ifBlank { "Cancel was blocked by MT5." }
                    else -> null
                }
            )
        }.onFailure { error ->
            state = state.copy(mobileCommandUpdating = false, error = friendlyError(error))
        }
    }
}
