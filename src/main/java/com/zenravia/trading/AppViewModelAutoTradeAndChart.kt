/*
 * Handles two user actions through ApiClient and publishes results by replacing the state snapshot
 * with copy. A mode change shows the requested mode at once, sends it, then polls bot status until
 * the reported mode matches. A chart refresh loads a snapshot plus timeframe sync and clears a
 * pending timeframe once the chart shows it. Both actions need a signed-in user, and a busy flag
 * blocks a second run while one is in progress.
 */
package com.zenravia.trading

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient(requireNotNull(application.getSharedPreferences("tradebot_web", Context.MODE_PRIVATE)))

    fun setMobileAutoTradeMode(mode: String) = viewModelScope.launch {
        if (state.user == null || state.botControlUpdating) return@launch
        val requested = normalizeAutoTradeMode(mode)
        // The optimistic mode lets the UI show the requested value before the bridge confirms it.
        state = state.copy(botControlUpdating = true, optimisticAutoTradeMode = requested, error = null, info = null)
        val setResult = runCatching { api.setMobileAutoTradeMode(requested) }.getOrElse { error ->
            state = state.copy(botControlUpdating = false, optimisticAutoTradeMode = null, error = friendlyError(error))
            return@launch
        }
        var latest = state.botStatus
        var confirmed = false
        // Poll the bot status until the bridge reports the requested mode or the attempts run out.
        for (attempt in 1..16) {
            // Worst case waits 16 × 1250 ms = 20 s plus request time; a failed status call still
            // uses up an attempt.
            delay(1250)
            val status = runCatching { api.botStatus() }.getOrNull() ?: continue
            latest = status
            state = state.copy(botStatus = status)
            if (normalizeAutoTradeMode(status.effectiveAutoTradeMode) == requested) {
                confirmed = true
                break
            }
        }
        state = state.copy(
            botControlUpdating = false,
            botStatus = latest,
            error = null,
            optimisticAutoTradeMode = requested.takeUnless { confirmed },
            info = when {
                confirmed -> "MT5 mode confirmed: ${requested.toDisplayAutoTradeMode()}."
                // A non-blank reply from the set call is shown in place of the generic waiting
                // text.
                setResult.isNotBlank() -> setResult
                else -> "${requested.toDisplayAutoTradeMode()} requested. Waiting for the next MT5 bridge sync."
            }
        )
    }

    fun refreshChart(silent: Boolean = false) = viewModelScope.launch {
        if (state.user == null || state.chartRefreshing) return@launch
        // A visible refresh clears the old error; a silent one keeps it and never replaces it on
        // failure.
        state = state.copy(chartRefreshing = true, error = state.error.takeIf { silent })
        val snapshot = runCatching { api.chart() }
            .getOrElse { error ->
                state = state.copy(chartRefreshing = false, error = if (silent) state.error else friendlyError(error))
                return@launch
            }
        // A failed timeframe-state call is not fatal; the previous sync value is kept below.
        val sync = runCatching { api.timeframeState() }.getOrNull()
        // The pending timeframe request is cleared once the chart shows that timeframe.
        val requested = state.requestedChartTimeframe
            ?.takeIf { requestedTimeframe ->
                snapshot.timeframe.equals(requestedTimeframe, ignoreCase = true)
            }
        // Example: pending "H1" and snapshot "h1" match, so the pending value becomes null;
        // snapshot "M15" leaves "H1" pending.
        state = state.copy(
            chart = snapshot,
            chartRefreshing = false,
            requestedChartTimeframe = state.requestedChartTimeframe.takeIf { requested == null },
            timeframeSync = sync ?: state.timeframeSync
        )
    }
}
