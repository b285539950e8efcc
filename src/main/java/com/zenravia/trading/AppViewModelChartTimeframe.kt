/*
 * Sends a chart timeframe change for the active MT5 symbol, then watches the bridge until it
 * reports the change as applied or refused. selectChartTimeframe checks the input and the app
 * state, marks a command in flight, posts the request through ApiClient and polls timeframeState
 * on a fixed schedule. On confirmation it reloads the chart, and it always ends by clearing the
 * in-flight flag with a notice or an error. Each step publishes a new state copy through setState,
 * so the screen follows the sync status while the loop runs.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import com.zenravia.trading.data.TimeframeSyncState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
/**
 * Client for the timeframe request, the sync polls and the chart reload.
 */
internal val api = ApiClient(application)

    // Asks MT5 to switch the active chart timeframe, polls the sync state and publishes the outcome.
    fun selectChartTimeframe(timeframe: String): Job = viewModelScope.launch {
            // Returns with no message when nobody is signed in or another mobile command is still
            // running.
            if (state.user == null || state.mobileCommandUpdating) return@launch
            // For example, " h1 " becomes "H1" before the check.
            val clean = timeframe.trim().uppercase()
            // Any other value, such as "W1", stops here with an error and sends nothing to the
            // server.
            if (clean !in setOf("M1", "M5", "M15", "M30", "H1", "H4", "D1")) {
                setState(state.copy(error = "Unsupported MT5 timeframe: $clean"))
                return@launch
            }
            // "---" is treated as no symbol, falling back to the health symbol.
            val symbol = state.chart.symbol.takeIf { it.isNotBlank() && it != "---" }
                ?: state.health.symbol.takeIf { it.isNotBlank() && it != "---" }
            if (symbol == null) {
                setState(state.copy(error = "The active MT5 chart symbol is unavailable."))
                return@launch
            }
            // This runs after the symbol check, so a missing symbol is reported ahead of a stale
            // bridge.
            if (state.health.stale) {
                setState(state.copy(error = "MT5 is not synchronized yet. Wait for the live bridge before changing timeframe."))
                return@launch
            }

            // Setting mobileCommandUpdating before any network call makes a second call return
            // early at the guard.
            setState(
                state.copy(
                    mobileCommandUpdating = true,
                    pendingChartTimeframe = clean,
                    error = null,
                    notice = null,
                )
            )

            // The receipt is kept only for its message, which becomes the notice if polling ends
            // without a verdict.
            val receipt = try {
                api.selectMobileTimeframe(symbol = symbol, timeframe = clean)
            } catch (error: Throwable) {
                // Clearing both flags here lets the user try again at once.
                setState(
                    state.copy(
                        mobileCommandUpdating = false,
                        pendingChartTimeframe = null,
                        error = friendlyError(error),
                    )
                )
                return@launch
            }

            // Poll up to 16 times, 1.25 s apart, until MT5 confirms or rejects the change.
            var finalState: TimeframeSyncState? = null
            for (attempt in 1..16) {
                // The wait comes before each poll, so the first check happens 1.25 s after the
                // request is accepted.
                delay(1_250)
                // A failed poll is ignored and the loop moves on, so network errors only use up
                // attempts; at worst that is 16 × 1.25 s = 20 s.
                val sync = try {
                    api.timeframeState()
                } catch (_: Throwable) {
                    null
                }
                if (sync != null) {
                    // Every successful poll is published, so the UI shows intermediate statuses
                    // before the loop ends.
                    setState(state.copy(timeframeSync = sync))
                    // A failure counts only for the timeframe just requested; a failure reported
                    // for another request is ignored and polling goes on.
                    if (sync.status.equals("failed", true) && sync.requested.equals(clean, true)) break
                    // A synced status counts only when the confirmed timeframe matches the
                    // request, so a synced report for the previous timeframe keeps the loop
                    // polling.
                    if (sync.status.equals("synced", true) && sync.confirmed.equals(clean, true)) {
                        finalState = sync
                        break
                    }
                }
            }

            // If the chart refresh fails, the previous chart is kept.
            val refreshedChart = if (finalState != null) {
                // The chart is reloaded only after MT5 confirms the new timeframe.
                try {
                    api.chart()
                } catch (_: Throwable) {
                    null
                }
            } else {
                null
            }
            // This reads the last published sync state, so a failure seen in any poll ends up
            // here.
            val failure = if (state.timeframeSync.status.equals("failed", true) && state.timeframeSync.requested.equals(clean, true)) {
                state.timeframeSync.error.ifBlank { "MT5 did not apply $clean." }
            } else {
                null
            }
            // If MT5 neither confirmed nor failed, the pending timeframe stays set and the receipt
            // message is shown as the notice.
            setState(
                state.copy(
                    mobileCommandUpdating = false,
                    pendingChartTimeframe = if (finalState == null && failure == null) clean else null,
                    chart = refreshedChart ?: state.chart,
                    notice = when {
                        // For example, a confirmed "H4" gives "Chart timeframe changed to H4.",
                        // while 16 polls with no verdict show the receipt message, or the waiting
                        // text if that message is blank.
                        finalState != null -> "Chart timeframe changed to $clean."
                        failure == null -> receipt.message.ifBlank { "$clean requested. Waiting for MT5 to change the active chart timeframe." }
                        else -> null
                    },
                    error = failure,
                )
            )
    }

    /**
     * Key for this user's saved script draft; with no user signed in, the id falls back to 0,
     * giving "user_0".
     */
    private fun scriptDraftKey(): String = "user_${state.user?.id ?: 0}"

}
