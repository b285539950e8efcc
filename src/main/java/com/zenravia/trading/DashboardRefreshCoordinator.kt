/*
 * Refreshes the dashboard by fetching trading sync, market quotes, trade history and, at most
 * hourly, a USD-to-PHP rate in parallel, then merging whatever succeeded into the shared
 * AppStateStore. The exchange rate is kept in SharedPreferences and loaded into the store at
 * construction, so a rate survives restarts. A failed fetch keeps the store's previous value for
 * that field, and the first failure among the three main calls becomes a readable error message.
 * refresh does nothing without a signed-in user, and a call made while another is running returns
 * at once.
 */
package com.zenravia.trading

import android.content.Context
import android.content.SharedPreferences
import com.zenravia.trading.data.HomeApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class DashboardRefreshCoordinator(
    context: Context,
    private val store: AppStateStore,
    private val api: HomeApi,
    private val notifications: PositionNotificationManager,
) {
    /**
     * Blocks overlapping refreshes; it is reset in the finally block so an exception cannot leave
     * it stuck at true.
     */
    private var refreshInFlight = false
    private val exchangeRatePrefs: SharedPreferences =
        context.getSharedPreferences("zenravia_exchange_rate", Context.MODE_PRIVATE)
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private val exchangeRateRefreshMs = 60L * 60L * 1000L

    init {
        loadCachedExchangeRate()
    }

    private fun loadCachedExchangeRate() {
        val rate = exchangeRatePrefs.getString("usd_php_rate", null)?.toDoubleOrNull()
        // A missing, unparsable or non-positive stored rate leaves the store untouched, so
        // usdToPhpRateAvailable keeps its prior value.
        if (rate != null && rate > 0) {
            store.state = store.state.copy(
                usdToPhpRate = rate,
                usdToPhpRateDate = exchangeRatePrefs.getString("usd_php_date", null),
                usdToPhpRateAvailable = true,
            )
        }
    }

    private fun exchangeRateNeedsRefresh(): Boolean {
        val fetchedAt = exchangeRatePrefs.getLong("fetched_at", 0L)
        // A missing timestamp reads as 0 and forces a fetch; otherwise a fetch 59 minutes ago
        // returns false and one 60 or more minutes ago returns true.
        return fetchedAt <= 0L || System.currentTimeMillis() - fetchedAt >= exchangeRateRefreshMs
    }

    suspend fun refresh() {
        if (store.state.user == null || refreshInFlight) return
        refreshInFlight = true
        try {
            store.state = store.state.copy(refreshing = true, error = null)
            coroutineScope {
                // runCatching turns each failure into a Result, so one failing call does not
                // cancel its siblings inside coroutineScope.
                val tradingDef = async { runCatching { api.tradingSync() } }
                val quotesDef = async { runCatching { api.marketWatch() } }
                val historyDef = async { runCatching { api.history() } }
                val exchangeRateDef = async {
                    // A fresh cache yields a successful null, so nothing is written to preferences
                    // and the store keeps its current rate.
                    if (exchangeRateNeedsRefresh()) runCatching { api.usdToPhpRate() }
                    else Result.success(null)
                }

                val tradingResult = tradingDef.await()
                val quotesResult = quotesDef.await()
                val historyResult = historyDef.await()
                val exchangeRateResult = exchangeRateDef.await()

                // The timestamp is written only after a successful fetch, so a failed rate fetch
                // is retried on the next refresh.
                exchangeRateResult.getOrNull()?.let { rateResponse ->
                    exchangeRatePrefs.edit()
                        .putString("usd_php_rate", rateResponse.rate.toString())
                        .putString("usd_php_date", rateResponse.date)
                        .putLong("fetched_at", System.currentTimeMillis())
                        .apply()
                }

                val trading = tradingResult.getOrNull()
                trading?.positions?.let { liveOpenPositions ->
                    store.state.user?.id?.let { userId ->
                        notifications.notifyNewPositions(userId, liveOpenPositions)
                    }
                }

                // The exchange-rate result is left out, so its failure never reaches the user as
                // an error.
                val firstError = listOf(tradingResult, quotesResult, historyResult)
                    .firstNotNullOfOrNull { it.exceptionOrNull() }
                val exchangeRate = exchangeRateResult.getOrNull()

                // Each field falls back to the current store value when its fetch failed or
                // returned null.
                store.state = store.state.copy(
                    refreshing = false,
                    error = firstError?.friendlyError(),
                    health = trading?.health ?: store.state.health,
                    quotes = quotesResult.getOrNull() ?: store.state.quotes,
                    positions = trading?.positions ?: store.state.positions,
                    trades = historyResult.getOrNull() ?: store.state.trades,
                    botStatus = trading?.botStatus ?: store.state.botStatus,
                    usdToPhpRate = exchangeRate?.rate ?: store.state.usdToPhpRate,
                    usdToPhpRateDate = exchangeRate?.date ?: store.state.usdToPhpRateDate,
                    usdToPhpRateAvailable = exchangeRate != null || store.state.usdToPhpRateAvailable,
                    lastRefreshed = System.currentTimeMillis(),
                )
            }
        } finally {
            refreshInFlight = false
            // Covers exits where the final state write never ran, such as cancellation or an
            // exception, so refreshing is cleared.
            if (store.state.refreshing) store.state = store.state.copy(refreshing = false)
        }
    }

    /**
     * Checks case-insensitive substrings in order, so "failed to connect: timeout" hits the
     * connect branch first; other non-blank messages pass through unchanged and null or blank ones
     * get the generic text.
     */
    private fun Throwable.friendlyError(): String = when {
        message?.contains("Unable to resolve host", ignoreCase = true) == true -> {
            "No internet connection, or the Zenravia server cannot be reached."
        }
        message?.contains("failed to connect", ignoreCase = true) == true -> {
            "Unable to connect to the Zenravia server."
        }
        message?.contains("timeout", ignoreCase = true) == true -> {
            "The server response timed out. Please try again."
        }
        !message.isNullOrBlank() -> message.orEmpty()
        else -> "An unexpected error occurred. Please try again."
    }
}
