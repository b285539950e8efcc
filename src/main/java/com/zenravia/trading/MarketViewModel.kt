/*
 * Handles two market actions on the state inherited from BaseAppViewModel: switching the active
 * symbol and refreshing quotes. Selecting a symbol sends a command through the market API. It then
 * polls the trading sync endpoint until both chart and bot report the new symbol, copying each
 * snapshot into state as it arrives. The mobileCommandUpdating flag blocks overlapping selections,
 * and a private flag keeps refreshes from overlapping.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.TradingSyncSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MarketViewModel(application: Application) : BaseAppViewModel(application) {
    private val api = runtime.api.market
    /**
     * Set before a refresh coroutine starts and cleared in its finally block, so a refreshMarket
     * call made while one is running returns at once.
     */
    private var marketRefreshInFlight = false

    fun selectMarketSymbol(symbol: String) = viewModelScope.launch {
        if (state.user == null || state.mobileCommandUpdating) return@launch
        val cleanSymbol = symbol.trim()
        if (cleanSymbol.isBlank()) return@launch
        if (state.health.stale) {
            state = state.copy(error = "MT5 is not synchronized yet. Wait for the live bridge before changing symbols.")
            return@launch
        }
        // While mobileCommandUpdating is true, later selections return early until one of the two
        // closing state updates clears it.
        state = state.copy(message = null, error = null, mobileCommandUpdating = true)
        val result = runCatching { api.selectMobileSymbol(cleanSymbol) }
        if (result.isSuccess) {
            state = state.copy(
                selectedTab = MainTab.Chart,
                chart = state.chart.copy(symbol = cleanSymbol, bars = emptyList()),
                chartRefreshing = true
            )
            var sharedSuccess: TradingSyncSnapshot? = null
            // Poll until both chart and bot report the newly selected symbol.
            for (attempt in 1..12) {
                delay(1_500)
                // A failed sync is discarded but still uses up one attempt.
                val synced = runCatching { api.tradingSync() }.getOrNull()
                if (synced != null) {
                    state = state.copy(
                        health = synced.health,
                        positions = synced.positions,
                        chart = synced.chart,
                        botStatus = synced.botStatus,
                        timeframeSync = synced.timeframeSync
                    )
                    // Matching ignores case, so "eurusd" matches "EURUSD".
                    if (synced.chart.symbol.equals(cleanSymbol, ignoreCase = true) &&
                        synced.botStatus.symbol.equals(cleanSymbol, ignoreCase = true)
                    ) {
                        sharedSuccess = synced
                        break
                    }
                }
            }
            state = state.copy(
                message = if (sharedSuccess != null) {
                    "Chart and Bot synchronized to $cleanSymbol."
                } else {
                    "$cleanSymbol was selected. Waiting for one MT5 shared sync."
                },
                mobileCommandUpdating = false,
                chartRefreshing = false
            )
        } else {
            state = state.copy(
                error = friendlyError(result.exceptionOrNull()),
                mobileCommandUpdating = false,
                chartRefreshing = false
            )
        }
    }

    fun refreshMarket() {
        if (state.user == null || marketRefreshInFlight) return
        marketRefreshInFlight = true
        viewModelScope.launch {
            try {
                val marketResult = runCatching { api.marketWatch() }
                marketResult.getOrNull()?.let { payload ->
                    state = state.copy(quotes = payload)
                }
                // On failure the existing quotes stay in place.
                if (marketResult.isFailure) {
                    state = state.copy(error = friendlyError(marketResult.exceptionOrNull()))
                }
            } finally {
                marketRefreshInFlight = false
            }
        }
    }

}
