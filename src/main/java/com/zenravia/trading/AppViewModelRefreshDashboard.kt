/*
 * Refreshes the dashboard by starting seven repository calls at once in the view model scope, each
 * wrapped in runCatching so a failure becomes a Result instead of cancelling the other calls. When
 * all have finished, the results are merged into one state update: a success replaces the stored
 * value and a failure keeps the previous one. A fetched exchange rate is also saved to
 * preferences, and fresh positions go to the notification manager before the state is published.
 */
package com.zenravia.trading

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ChartSnapshot
import com.zenravia.trading.data.Health
import com.zenravia.trading.data.MarketQuote
import com.zenravia.trading.data.Position
import com.zenravia.trading.data.TimeframeSyncState
import com.zenravia.trading.data.Trade
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val repository: TradingRepository,
    private val exchangeRatePrefs: SharedPreferences,
    private val positionNotifications: PositionNotificationManager
) : AndroidViewModel(application) {

    // Loads health, quotes, positions, trades, chart data and the exchange rate
    // in parallel, then publishes the combined result to the UI state.
    fun refreshDashboard(): Job = viewModelScope.launch {
        // The check and the set below run with no suspension between them, so a call made while a
        // refresh is running sees refreshing as true and returns.
        if (state.user == null || state.refreshing) return@launch
        setState(state.copy(refreshing = true, error = null))

        val health = async { runCatching { repository.health() } }
        val quotes = async { runCatching { repository.quotes() } }
        val positions = async { runCatching { repository.positions() } }
        val history = async { runCatching { repository.history() } }
        val chart = async { runCatching { repository.chart(state.selectedTimeframe) } }
        val chartState = async { runCatching { repository.timeframeSync() } }
        val exchangeRate = async { runCatching { repository.exchangeRate() } }

        // Positions in this list fix the indices read below (0 health up to 5 timeframe sync); the
        // exchange rate is left out, so its failure never sets the error.
        val results = listOf(
            health.await(),
            quotes.await(),
            positions.await(),
            history.await(),
            chart.await(),
            chartState.await()
        )

        val freshExchangeRate = exchangeRate.await().getOrNull()
        if (freshExchangeRate != null) {
            exchangeRatePrefs.edit()
                .putString("usd_php_rate", freshExchangeRate.rate.toString())
                .putString("usd_php_date", freshExchangeRate.date)
                .putLong("fetched_at", System.currentTimeMillis())
                .apply()
        }

        // The list mixes result types, so each value is cast back, and filterIsInstance drops
        // elements of any other type.
        val freshPositions = (results[2].getOrNull() as? List<*>)?.filterIsInstance<Position>()
        if (freshPositions != null) {
            state.user?.let { user ->
                positionNotifications.notifyNewPositions(user.id, freshPositions)
            }
        }

        // If quotes succeed but positions fail, quotes are replaced, positions keep the old list,
        // and the error comes from the positions exception.
        val current = state
        setState(
            current.copy(
                refreshing = false,
                health = results[0].getOrNull() as? Health ?: state.health,
                quotes = (results[1].getOrNull() as? List<*>)?.filterIsInstance<MarketQuote>() ?: state.quotes,
                positions = freshPositions ?: state.positions,
                trades = (results[3].getOrNull() as? List<*>)?.filterIsInstance<Trade>() ?: state.trades,
                chart = results[4].getOrNull() as? ChartSnapshot ?: state.chart,
                timeframeSync = results[5].getOrNull() as? TimeframeSyncState ?: state.timeframeSync,
                usdToPhpRate = freshExchangeRate?.rate ?: state.usdToPhpRate,
                usdToPhpRateDate = freshExchangeRate?.date ?: state.usdToPhpRateDate,
                usdToPhpRateAvailable = freshExchangeRate != null || state.usdToPhpRateAvailable,
                lastUpdatedAt = System.currentTimeMillis(),
                error = results.firstNotNullOfOrNull { result ->
                    result.exceptionOrNull()?.let { friendlyError(it) }
                }
            )
        )
        // Runs only after the merged state has been published.
        refreshChat(silent = true)
    }
}
