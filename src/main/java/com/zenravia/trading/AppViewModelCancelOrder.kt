/*
 * Sends a cancel-order command for a chart symbol through the API client and reports the outcome
 * in the screen state. The request goes out only when a user is present, no mobile command is
 * pending, the symbol is usable, bot status and health are fresh, and the confirmed timeframe sync
 * matches the symbol. After sending, it polls bot status until the acknowledged nonce reaches the
 * receipt's nonce, then turns the status text into a message or an error. mobileCommandUpdating is
 * set before sending and cleared after both success and failure.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import com.zenravia.trading.data.BotStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient(mobileTokenStore(application))

    /*
     * Checks the chart symbol and MT5 sync, sends the cancel request, then polls the bot status
     * until MT5 acknowledges the command or the polling attempts run out.
     */
    fun cancelOrder(symbol: String, positionTicket: Long? = null) = viewModelScope.launch {
        // Returns without setting any error, so a second tap while a command is pending is
        // silently ignored.
        if (state.user == null || state.mobileCommandUpdating) return@launch
        val cleanSymbol = symbol.trim()
        // The placeholder "---" is rejected the same way as a blank symbol.
        if (cleanSymbol.isBlank() || cleanSymbol == "---") {
            setState(state.copy(actionError = "Unable to cancel because the active MT5 symbol is unavailable."))
            return@launch
        }
        if (state.botStatus.isStale || state.health.stale) {
            setState(state.copy(actionError = "MT5 is not synchronized yet. Wait for the live bridge before cancelling."))
            return@launch
        }
        val timeframeSync = state.timeframeSync
        // Revision 0 counts as not synced, and the symbol comparison ignores case.
        val timeframeReady = timeframeSync.status.equals("synced", true) &&
            timeframeSync.revision > 0L &&
            timeframeSync.confirmedSymbol.equals(cleanSymbol, true)
        if (!timeframeReady) {
            setState(state.copy(actionError = "The chart symbol/revision is not confirmed by MT5. Refresh before cancelling or closing."))
            return@launch
        }
        setState(state.copy(mobileCommandUpdating = true, actionError = null, actionMessage = null))
        // confirmed is true only when a position ticket is passed. The ticket value itself is not
        // sent.
        val sendResult = runCatching { api.cancelOrder(cleanSymbol, confirmed = positionTicket != null, timeframeRevision = timeframeSync.revision) }
        sendResult.fold(
            onSuccess = { receipt ->
                var finalStatus: BotStatus? = null
                for (attempt in 1..12) {
                    // Waits before every poll, including the first, so 12 polls take at most about
                    // 18 seconds.
                    delay(1500)
                    // Each successful poll refreshes botStatus even before acknowledgement. A
                    // failed poll still uses up one attempt.
                    val polled = runCatching { api.botStatus() }
                        .onSuccess { latest -> setState(state.copy(botStatus = latest)) }
                        .getOrNull()
                    if (polled != null) {
                        // Uses >=, so an acknowledgement of a later command also ends the wait.
                        // For example, a receipt nonce of 41 stops the wait on an ack of 41 or 42.
                        if (polled.mobileCommandAckNonce >= receipt.nonce) {
                            finalStatus = polled
                            break
                        }
                    }
                }
                val status = finalStatus
                setState(
                    state.copy(
                        mobileCommandUpdating = false,
                        actionMessage = when {
                            // A timeout is reported as a pending message, not as an error.
                            status == null -> "Cancel request sent for $cleanSymbol. Waiting for MT5 confirmation."
                            status.mobileCommandStatus.contains("ACCEPT", true) || status.mobileCommandStatus.contains("OK", true) ->
                                status.mobileCommandReason.ifBlank { "Cancel confirmed by MT5 for $cleanSymbol." }
                            else -> null
                        },
                        actionError = when {
                            status == null -> null
                            // These are case-insensitive substring checks, so a status matching
                            // both lists sets both a message and an error. A status matching
                            // neither leaves both empty.
                            status.mobileCommandStatus.contains("BLOCK", true) || status.mobileCommandStatus.contains("FAIL", true) || status.mobileCommandStatus.contains("REJECT", true) ->
                                status.mobileCommandReason.ifBlank { "Cancel was blocked by MT5." }
                            else -> null
                        },
                    )
                )
            },
            onFailure = { error ->
                setState(state.copy(mobileCommandUpdating = false, actionError = friendlyError(error)))
            },
        )
    }
}
