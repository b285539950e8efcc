/*
 * Gives view models shared access to the process-wide runtime, with state reads and writes going
 * through its one store, so every subclass sees the same state.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.AndroidViewModel

abstract class BaseAppViewModel(application: Application) : AndroidViewModel(application) {
    protected val runtime = AppRuntime.get(application)
    protected val positionNotifications = runtime.positionNotifications

    var state: AppUiState
        get() = runtime.stateStore.state
        protected set(value) { runtime.stateStore.state = value }

    /**
     * Maps an error message to user text with case-insensitive substring checks in order; for
     * example "Connection timeout" gives the timeout text, and a null error gives the generic
     * text.
     */
    protected fun friendlyError(error: Throwable?): String {
        val message = error?.message.orEmpty()
        return when {
            message.contains("Unable to resolve host", ignoreCase = true) ->
                "No internet connection, or the Meridian server cannot be reached."
            message.contains("failed to connect", ignoreCase = true) ->
                "Unable to connect to the Meridian server."
            message.contains("timeout", ignoreCase = true) ->
                "The server response timed out. Please try again."
            message.isNotBlank() -> message
            else -> "An unexpected error occurred. Please try again."
        }
    }
}
