/*
 * Asks the backend to switch the MT5 chart to a new symbol and tracks the request in the
 * view-model state. The request is sent only when a user is set, no other mobile command is
 * running and health is not stale. On success the code polls the chart until its symbol matches,
 * then refreshes the timeframe sync.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import com.zenravia.trading.data.ChartSnapshot
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application, internal val api: ApiClient) : AndroidViewModel(application) {

    fun selectMarketSymbol(symbol: String): Job = viewModelScope.launch {
        // mobileCommandUpdating works as a lock, so a second tap while a switch is pending returns
        // without doing anything.
        if (state.user == null || state.mobileCommandUpdating) return@launch
        val cleanSymbol = symbol.trim()
        if (cleanSymbol.isBlank()) return@launch
        // A stale bridge stops the request before any network call and sets only an error message.
        if (state.health.stale) {
            state = state.copy(
                error = "MT5 is not synchronized yet. Wait for the live bridge before changing symbols."
            )
            return@launch
        }
        // Both branches below clear this flag, so later calls are blocked only while this one
        // runs.
        state = state.copy(notice = null, error = null, mobileCommandUpdating = true)
        runCatching { api.selectMobileSymbol(cleanSymbol) }
            .onSuccess {
                state = state.copy(
                    selectedTab = MainTab.Chart,
                    chart = state.chart.copy(symbol = cleanSymbol, candles = emptyList()),
                    isChartLoading = true
                )
                // Poll until MT5 reports the requested symbol as the active chart.
                var switchedChart: ChartSnapshot? = null
                // Twelve tries with a 1500 ms wait before each, so the last check comes at about
                // 18 s; a failed fetch counts as a try.
                for (attempt in 1 until 13) {
                    delay(1500L)
                    val snapshot = runCatching { api.chart() }.getOrNull()
                    if (snapshot != null && snapshot.symbol.equals(cleanSymbol, ignoreCase = true)) {
                        switchedChart = snapshot
                        break
                    }
                }
                val sync = runCatching { api.timeframeState() }.getOrNull()
                // With no match, the chart keeps the new symbol and the empty candles set above,
                // and a failed sync keeps the old timeframeSync.
                state = state.copy(
                    notice = if (switchedChart != null) {
                        "Chart changed to $cleanSymbol."
                    } else {
                        "$cleanSymbol was selected. Waiting for MT5 to switch the active chart."
                    },
                    chart = switchedChart ?: state.chart,
                    isChartLoading = false,
                    mobileCommandUpdating = false,
                    timeframeSync = sync ?: state.timeframeSync
                )
            }
            .onFailure { error ->
                state = state.copy(
                    error = friendlyError(error),
                    isChartLoading = false,
                    mobileCommandUpdating = false
                )
            }
    }
}
