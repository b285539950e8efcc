/*
 * Runs the account and MT5 bot-control actions for a screen, and every action writes to the shared
 * `state` inherited from BaseAppViewModel. Sign-out and account deletion both cancel
 * position-notification work and then replace the state with a fresh AppUiState. A mode change
 * sends the request and then polls the monitor snapshot until the reported mode matches. Refresh
 * and mode change each block overlapping calls, one with a private flag and the other with
 * botControlUpdating. normalizeAutoTradeMode turns free-text status into ON, OFF, WATCH or UNKNOWN
 * so requested and reported modes can be compared.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AccountViewModel(application: Application) : BaseAppViewModel(application) {
    private val accountApi = runtime.api.account
    private val botApi = runtime.api.bot

    fun logout(): Job = viewModelScope.launch {
        state = state.copy(loading = true)
        accountApi.logout()
        PositionNotificationWorker.cancel(getApplication<Application>())
        // A new AppUiState is built instead of a copy, so user, positions, loading and errors are
        // all cleared at once.
        state = AppUiState(checkingSession = false, message = "You have been signed out.")
    }

    fun deleteAccount(password: String): Job = viewModelScope.launch {
        if (password.isBlank()) {
            state = state.copy(error = "Enter your current password.")
            return@launch
        }
        state = state.copy(loading = true, message = null, error = null)
        val result = runCatching { accountApi.deleteAccount(password) }
        result.onSuccess {
            PositionNotificationWorker.cancel(getApplication<Application>())
            state = AppUiState(checkingSession = false, message = it)
        }
        // On failure the user stays signed in, and only loading and error change.
        result.onFailure { state = state.copy(loading = false, error = friendlyError(it)) }
    }

    fun testPositionNotification() {
        val sent = positionNotifications.notifyTest()
        // The boolean from notifyTest picks whether a message or an error is shown.
        state = if (sent) {
            state.copy(message = "Test position notification sent.")
        } else {
            state.copy(
                error = "Enable Zenravia notifications in Android Settings, then test again."
            )
        }
    }

    /**
     * This flag is not part of the UI state and only stops a second refresh from starting; the
     * finally block clears it, so early returns and failures also release it.
     */
    private var mt5RefreshInFlight = false

    fun refreshMt5Control(silent: Boolean = false) {
        if (state.user == null || mt5RefreshInFlight) return
        mt5RefreshInFlight = true
        viewModelScope.launch {
            try {
                if (!silent) state = state.copy(refreshing = true, error = null)
                // If the call fails it returns without changing any data, and a null snapshot also
                // returns, with no error shown.
                val snapshot = runCatching { botApi.monitorSnapshot() }.getOrElse { error ->
                    if (!silent) state = state.copy(error = friendlyError(error))
                    return@launch
                } ?: return@launch
                state = state.copy(
                    botStatus = snapshot.botStatus,
                    health = snapshot.health,
                    positions = snapshot.positions,
                    requestedAutoTradeMode = state.requestedAutoTradeMode
                        ?.takeUnless { normalizeAutoTradeMode(snapshot.botStatus.effectiveAutoTradeMode) == it },
                )
            } finally {
                mt5RefreshInFlight = false
                // Silent refreshes never set refreshing, so they leave it alone here.
                if (!silent && state.refreshing) state = state.copy(refreshing = false)
            }
        }
    }

    fun setMobileAutoTradeMode(mode: String): Job = viewModelScope.launch {
        // While a request is still being polled, botControlUpdating makes any second call return
        // at once.
        if (state.user == null || state.botControlUpdating) return@launch

        val requestedMode = normalizeAutoTradeMode(mode)
        if (requestedMode !in setOf("ON", "OFF", "WATCH")) {
            state = state.copy(error = "Invalid MT5 mode.")
            return@launch
        }

        state = state.copy(
            botControlUpdating = true,
            requestedAutoTradeMode = requestedMode,
            error = null,
            message = null,
        )

        val setResult = runCatching { botApi.setMobileAutoTradeMode(requestedMode) }
        setResult.onFailure {
            state = state.copy(
                botControlUpdating = false,
                requestedAutoTradeMode = null,
                error = friendlyError(it),
            )
            return@launch
        }
        // Failure has already returned above, so this is the server's message, and a blank one
        // gets a fallback message below.
        val setMessage = setResult.getOrDefault("")

        var confirmed = false
        var botStatus = state.botStatus
        // Poll the monitor until MT5 reports the requested mode.
        for (attempt in 0 until 2) {
            // There are two polls, at 1.6 s and then 2.4 s more, so about 4 s in total, and a
            // failed snapshot just moves on to the next attempt.
            delay(if (attempt == 0) 1600L else 2400L)
            val snapshot = runCatching { botApi.monitorSnapshot() }.getOrNull() ?: continue
            botStatus = snapshot.botStatus
            state = state.copy(
                botStatus = snapshot.botStatus,
                health = snapshot.health,
                positions = snapshot.positions,
            )
            if (normalizeAutoTradeMode(snapshot.botStatus.effectiveAutoTradeMode) == requestedMode) {
                confirmed = true
                break
            }
        }

        // When the mode is not confirmed, requestedAutoTradeMode stays set, so a later refresh can
        // clear it once MT5 catches up.
        state = state.copy(
            botStatus = botStatus,
            botControlUpdating = false,
            requestedAutoTradeMode = if (confirmed) null else requestedMode,
            error = null,
            message = when {
                confirmed -> "MT5 mode confirmed: $requestedMode."
                setMessage.isBlank() -> "$requestedMode requested. Waiting for MT5 sync."
                else -> setMessage
            },
        )
    }

    /**
     * The substring tests run in order, so "INACTIVE" maps to OFF before the ACTIVE test is
     * reached, and unrecognized text becomes "UNKNOWN", which never equals a valid request.
     */
    private fun normalizeAutoTradeMode(value: String): String {
        val text = value.trim().uppercase(Locale.US)
        return when {
            "WATCH" in text || "MANUAL" in text -> "WATCH"
            "OFF" in text || "PAUSED" in text || "INACTIVE" in text || text == "FALSE" -> "OFF"
            "ON" in text || "ACTIVE" in text || text == "TRUE" -> "ON"
            else -> "UNKNOWN"
        }
    }
}
