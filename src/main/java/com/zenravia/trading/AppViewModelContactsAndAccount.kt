/*
 * Handles chat message deletion, contact requests and acceptance, sign-out and account deletion,
 * and turns raw values and exceptions into text for the user. Each action runs in viewModelScope,
 * calls ApiClient and then writes a new state copy: a success message or updated list on success,
 * or friendlyError's text on failure. Sign-out and deletion also stop PositionMonitorService and
 * replace the whole state instead of copying it.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * On success the message is removed from the list already in memory, with no reload; on
     * failure the list is left as it was.
     */
    fun deleteChat(messageId: Long) = viewModelScope.launch {
        runCatching { api.deleteChat(messageId) }
            .onSuccess { state = state.copy(message = "Message deleted.", chatMessages = state.chatMessages.filterNot { it.id == messageId }) }
            .onFailure { state = state.copy(error = friendlyError(it)) }
    }
    /**
     * refreshChat runs with silent = true only after a successful request; a failed request skips
     * it, and acceptContact below does the same.
     */
    fun requestContact(userId: Int) = viewModelScope.launch {
        runCatching { api.requestChatContact(userId) }
            .onSuccess { state = state.copy(message = "Contact request sent."); refreshChat(silent = true) }
            .onFailure { state = state.copy(error = friendlyError(it)) }
    }
    fun acceptContact(userId: Int) = viewModelScope.launch {
        runCatching { api.acceptChatContact(userId) }
            .onSuccess { state = state.copy(message = "Contact accepted."); refreshChat(silent = true) }
            .onFailure { state = state.copy(error = friendlyError(it)) }
    }

    fun logout() = viewModelScope.launch {
        state = state.copy(loading = true)
        api.logout()
        // The monitor service is stopped before the state is wiped, using the application context
        // from AndroidViewModel.
        PositionMonitorService.stop(getApplication())
        // Replacing the whole state drops all account data. initialized = false marks the app as
        // needing setup again.
        state = AppUiState(initialized = false, message = "You have been signed out.")
    }

    fun deleteAccount(password: String) = viewModelScope.launch {
        state = state.copy(loading = true, error = null, message = null)

        runCatching {
            // Spaces at both ends are removed before the blank check and before sending, so "
            // abc123 " is sent as "abc123".
            val trimmedPassword = password.trim()

            // Throwing inside runCatching sends this to onFailure, so the user sees the message as
            // the error.
            if (trimmedPassword.isBlank()) {
                throw IllegalArgumentException("Password is required to delete your account.")
            }

            val result = api.deleteAccount(
                AccountDeletionRequest(password = trimmedPassword)
            )

            result
        }.onSuccess { response ->
            PositionMonitorService.stop(getApplication())

            // State is rebuilt rather than copied, so no data from the deleted account stays on
            // screen.
            state = AppUiState(
                initialized = true,
                authenticated = false,
                message = response.message ?: "Account deleted successfully."
            )

            // refresh runs after the state has been rebuilt, so it starts from the signed-out
            // state.
            refresh()
        }.onFailure { error ->
            state = state.copy(
                loading = false,
                error = friendlyError(error),
                message = null
            )
        }
    }

    /**
     * Checks run top to bottom and the first match wins, so "WATCH_ON" gives WATCH. MANUAL, OFF
     * and PAUSED are tested before the broad "ON" substring. An empty value gives UNKNOWN.
     */
    private fun normalizeAutoTradeMode(value: String): String {
        // INACTIVE is tested before ACTIVE, so "INACTIVE" gives OFF rather than ON; TRUE and FALSE
        // must match the whole value.
        return when {
            value.contains("WATCH", ignoreCase = true) -> "WATCH"
            value.contains("MANUAL", ignoreCase = true) -> "WATCH"
            value.contains("OFF", ignoreCase = true) -> "OFF"
            value.contains("PAUSED", ignoreCase = true) -> "OFF"
            value.equals("FALSE", ignoreCase = true) -> "OFF"
            value.contains("INACTIVE", ignoreCase = true) -> "OFF"
            value.contains("ON", ignoreCase = true) -> "ON"
            value.contains("ACTIVE", ignoreCase = true) -> "ON"
            value.equals("TRUE", ignoreCase = true) -> "ON"
            else -> "UNKNOWN"
        }
    }

    // The internal WATCH mode is shown to users as MANUAL.
    private fun String.toDisplayAutoTradeMode(): String {
        // Any other mode, such as ON, OFF or UNKNOWN, is shown as it is.
        return when (this) {
            "WATCH" -> "MANUAL"
            else -> this
        }
    }

    private fun friendlyError(error: Throwable?): String {
        // A null error or a null message leaves this empty, which falls through to the generic
        // text.
        val raw = error?.message ?: ""

        // The first matching pattern wins, so "failed to connect after 10000ms timeout" gets the
        // connection text, not the timeout text.
        return when {
            raw.contains("Unable to resolve host", ignoreCase = true) ->
                "No internet connection, or the Zenravia server cannot be reached."
            raw.contains("failed to connect", ignoreCase = true) ->
                "Unable to connect to the Zenravia server."
            raw.contains("timeout", ignoreCase = true) ->
                "The server response timed out. Please try again."
            // Any other non-blank message, such as the blank-password one, is shown unchanged.
            raw.isNotBlank() ->
                raw
            else ->
                "An unexpected error occurred. Please try again."
        }
    }
}
