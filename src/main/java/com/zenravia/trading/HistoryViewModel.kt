/*
 * Loads trade history into the shared state; silent refreshes skip the spinner and error updates.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : BaseAppViewModel(application) {
    private val api = runtime.api.history
    private var refreshInFlight = false

    fun refreshHistory(silent: Boolean = false) {
        // The flag drops overlapping calls; it is cleared in finally, so a failed request does not
        // block later refreshes.
        if (state.user == null || refreshInFlight) return
        refreshInFlight = true
        viewModelScope.launch {
            try {
                if (!silent) state = state.copy(refreshing = true, error = null)
                runCatching { api.history() }
                    .onSuccess { state = state.copy(trades = it) }
                    .onFailure { if (!silent) state = state.copy(error = friendlyError(it)) }
            } finally {
                refreshInFlight = false
                // Only a visible refresh clears the spinner, and only while it is still set.
                if (!silent && state.refreshing) state = state.copy(refreshing = false)
            }
        }
    }
}
