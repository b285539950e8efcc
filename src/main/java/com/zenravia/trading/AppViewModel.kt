/*
 * AppViewModel keeps the whole screen state in one Compose-observable AppUiState and swaps it by
 * copy on every change. It works with ApiClient, PositionNotificationManager and
 * SharedPreferences. Construction loads a cached exchange rate, then restores the session.
 * Notification taps that arrive with no signed-in user are held as a pending tab and contact.
 * Manual trades pass several local checks, are sent, then polled until MT5 acknowledges their
 * nonce.
 */
package com.zenravia.trading

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import com.zenravia.trading.data.BotStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient(application)
    private val positionNotifications = PositionNotificationManager(application)
    private val exchangeRatePrefs = application.getSharedPreferences("zenravia_exchange_rate", Context.MODE_PRIVATE)
    private val scriptPrefs = application.getSharedPreferences("zenravia_script_drafts", Context.MODE_PRIVATE)
    // The cached USD/PHP rate is considered fresh for one hour.
    private val exchangeRateRefreshMs = 60L * 60L * 1000L
    /**
     * These two fields are set by handleNotificationTarget while no user exists, and are cleared
     * there once a user is present.
     */
    private var pendingNotificationTab: MainTab? = null
    private var pendingNotificationContactId: Int? = null
    /**
     * The setter is private, so only this class replaces the state.
     */
    var state by mutableStateOf(AppUiState())
        private set

    init {
        loadCachedExchangeRate()
        // This runs after loadCachedExchangeRate, so the cached rate is already in state when
        // restoreSession starts.
        restoreSession()
    }

    private fun loadCachedExchangeRate() {
        // The rate is stored as a string, so a missing, non-numeric, zero or negative value
        // returns early and leaves the default state as it was.
        val cached = exchangeRatePrefs.getString("usd_php_rate", null)?.toDoubleOrNull()?.takeIf { it > 0.0 } ?: return
        state = state.copy(
            usdPhpRate = cached,
            usdPhpRateDate = exchangeRatePrefs.getString("usd_php_date", null),
            exchangeRateStale = true
        )
    }

    private fun exchangeRateNeedsRefresh(): Boolean {
        val fetchedAt = exchangeRatePrefs.getLong("fetched_at", 0L)
        // A missing timestamp reads as 0 and forces a refresh. Fetched 61 minutes ago gives
        // 3,660,000 ms, which is at least 3,600,000, so it returns true.
        return fetchedAt <= 0L || System.currentTimeMillis() - fetchedAt >= exchangeRateRefreshMs
    }

    fun navigateAuth(screen: AuthScreen) {
        state = state.copy(authScreen = screen, message = null, error = null)
    }

    fun selectTab(tab: MainTab) {
        val userId = state.user?.id

        state = state.copy(mainTab = tab, message = null, error = null)
        // The chat refresh is non-silent only while no messages are loaded yet.
        if (tab == MainTab.Chat) refreshChat(silent = state.chatMessages.isNotEmpty())
        if (tab == MainTab.BotStatus || tab == MainTab.Account) refreshBotStatus(silent = true)
        if (tab == MainTab.Chart) refreshChart(silent = true)
    }

    fun openChatContact(contactId: Int) {
        // With no signed-in user, nothing is marked read.
        val userId = state.user?.id ?: return
        // Messages are marked read before the counts are read back, so the unread counts already
        // leave out this contact.
        positionNotifications.markChatRead(userId, state.chatMessages, contactId)
        state = state.copy(
            openChatContactId = contactId,
            chatUnreadCount = positionNotifications.chatUnreadCount(userId),
            chatUnreadByContact = positionNotifications.chatUnreadByContact(userId)
        )
        refreshChat(silent = true)
    }

    fun handleNotificationTarget(openChat: Boolean, openPositions: Boolean, chatContactId: Int? = null) {
        // If both flags are true, openChat wins.
        val destination = when {
            openChat -> MainTab.Chat
            openPositions -> MainTab.BotStatus
            else -> null
        }
        if (destination == null) return
        // Only positive contact ids are kept.
        if (chatContactId != null && chatContactId > 0) pendingNotificationContactId = chatContactId
        if (state.user == null) {
            // Applied once a session is available.
            pendingNotificationTab = destination
            return
        }
        pendingNotificationTab = null
        pendingNotificationContactId = null
        if (destination == MainTab.Chat && chatContactId != null && chatContactId > 0) {
            state = state.copy(openChatContactId = chatContactId)
        }
        selectTab(destination)
    }

    fun submitManualTrade(side: String, symbol: String): Job = viewModelScope.launch {
        // These checks block a second submission while a command or trade is still in flight.
        if (state.user == null || state.mobileCommandUpdating || state.manualTradeSubmitting) return@launch
        val cleanSide = side.trim().uppercase()
        val cleanSymbol = symbol.trim()
        if (cleanSide !in setOf("BUY", "SELL") || cleanSymbol.isBlank() || cleanSymbol == "---") {
            state = state.copy(error = "Unable to send the trade command because the chart symbol is unavailable.")
            return@launch
        }
        if (state.botStatus.isStale || state.health.stale) {
            state = state.copy(error = "MT5 is not synchronized yet. Wait for the live bridge before placing an order.")
            return@launch
        }
        val sync = state.timeframeSync
        // All three must hold: the status is synced, the revision is positive, and the confirmed
        // symbol matches without regard to case, as "eurusd" matches "EURUSD".
        if (!sync.status.equals("synced", ignoreCase = true) || sync.revision <= 0L || !sync.confirmedSymbol.equals(cleanSymbol, ignoreCase = true)) {
            state = state.copy(error = "The chart symbol/revision is not confirmed by MT5. Refresh before placing an order.")
            return@launch
        }
        if (normalizeAutoTradeMode(state.botStatus.effectiveAutoTradeMode) == "OFF") {
            state = state.copy(error = "AutoTrade is OFF. Set it to ON or MANUAL before using BUY/SELL.")
            return@launch
        }
        // The flag is raised before the network call, so a re-entry hits the guard above.
        state = state.copy(manualTradeSubmitting = true, message = null, error = null)
        runCatching {
            api.submitManualTrade(cleanSide, cleanSymbol, sync.revision)
        }.onSuccess { receipt ->
            var ackedStatus: BotStatus? = null
            // Poll until MT5 acknowledges this command's nonce.
            for (attempt in 1..12) {
                // Twelve polls at 1500 ms wait about 18 seconds in all. A failed poll is skipped
                // without ending the loop.
                delay(1500)
                val polled = runCatching { api.botStatus() }.getOrNull() ?: continue
                state = state.copy(botStatus = polled)
                // The check uses >=, so an ack for a later nonce also counts as confirmation.
                if (polled.mobileCommandAckNonce >= receipt.nonce) {
                    ackedStatus = polled
                    break
                }
            }
            val status = ackedStatus
            // Message and error are worked out on their own. An acked status that matches no
            // keyword leaves both null, and one holding both ACCEPT and FAIL sets both.
            val message = when {
                status == null -> "$cleanSide request sent for $cleanSymbol. Waiting for MT5 confirmation."
                status.mobileCommandStatus.contains("ACCEPT", true) || status.mobileCommandStatus.contains("OPEN", true) || status.mobileCommandStatus.contains("OK", true) -> "$cleanSide order confirmed by MT5 for $cleanSymbol."
                else -> null
            }
            val error = when {
                status == null -> null
                status.mobileCommandStatus.contains("BLOCK", true) || status.mobileCommandStatus.contains("FAIL", true) || status.mobileCommandStatus.contains("REJECT", true) -> status.mobileCommandReason.ifBlank { "$cleanSide order was blocked by MT5." }
                else -> null
            }
            state = state.copy(manualTradeSubmitting = false, message = message, error = error)
        }.onFailure {
            // A failed send clears the in-flight flag so the user can try again.
            state = state.copy(manualTradeSubmitting = false, error = friendlyError(it))
        }
    }

}
