/*
 * Runs sign-in and session restore, publishing each change by replacing the shared state with an
 * updated copy. On creation it asks the auth API for the current user. Login, registration OTP and
 * password reset go through performAuth, which toggles loading and turns exceptions into a
 * friendly error. Notification taps that arrive before a user is known are parked in two fields
 * and applied once restoreSession finds a user. After sign-in, unread chat counts come from
 * positionNotifications and the background notification worker is scheduled.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.AuthApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppSessionViewModel(application: Application) : BaseAppViewModel(application) {
    val api: AuthApi = runtime.api.auth

    // Notification target remembered until a signed-in user is available
    private var pendingNotificationTab: MainTab? = null
    private var pendingNotificationContactId: Int? = null

    /**
     * Starts the session check at construction; the pending fields are declared above this block,
     * so they are initialized before restoreSession can read them.
     */
    init {
        restoreSession()
    }

    fun navigateAuth(screen: AuthScreen) {
        state = state.copy(authScreen = screen, error = null, message = null)
    }

    fun selectTab(tab: MainTab) {
        state = state.copy(selectedTab = tab, error = null, message = null)
    }

    fun handleNotificationTarget(openChat: Boolean, openPositions: Boolean, chatContactId: Int? = null) {
        // Chat wins when both flags are set, e.g. openChat=true and openPositions=true gives Chat;
        // with neither flag set it returns without touching pending state.
        val tab = when { openChat -> MainTab.Chat; openPositions -> MainTab.Account; else -> null } ?: return
        // Only a positive id is remembered, so null or 0 leaves any earlier pending contact in
        // place.
        if ((chatContactId ?: 0) > 0) pendingNotificationContactId = chatContactId
        // With no user yet, the tab waits for restoreSession.
        if (state.user == null) {
            pendingNotificationTab = tab
        } else {
            pendingNotificationTab = null
            pendingNotificationContactId = null
            // The contact changes only for the Chat tab with a positive id, so Account with id 5
            // keeps the current selection.
            state = state.copy(selectedTab = tab, selectedContactId = if (tab == MainTab.Chat && (chatContactId ?: 0) > 0) chatContactId else state.selectedContactId)
        }
    }

    fun clearNotice() {
        state = state.copy(error = null, message = null)
    }

    private fun restoreSession() = viewModelScope.launch {
        state = state.copy(checkingSession = true)
        // A failed call leaves user null and shows the error, which keeps the auth screens in
        // place.
        val result = runCatching { api.me() }
        val user = result.getOrNull()
        // The pending values are read after api.me() returns, so taps that arrive during the
        // request are still applied.
        val initialTab = pendingNotificationTab
        val initialContactId = pendingNotificationContactId
        state = state.copy(
            checkingSession = false,
            user = user,
            selectedTab = if (user != null && initialTab != null) initialTab else state.selectedTab,
            selectedContactId = if (user != null && initialContactId != null) initialContactId else state.selectedContactId,
            chatUnreadCount = if (user != null) positionNotifications.chatUnreadCount(user.id) else 0,
            chatUnreadByContact = if (user != null) positionNotifications.chatUnreadByContact(user.id) else emptyMap(),
            error = if (result.isFailure) friendlyError(result.exceptionOrNull()) else null,
        )
        if (user != null) {
            pendingNotificationTab = null
            pendingNotificationContactId = null
            // The chat opened from a notification is marked read, then the counts are read again
            // so the badge reflects it.
            if (initialTab == MainTab.Chat && initialContactId != null) {
                positionNotifications.markChatRead(userId = user.id, contactId = initialContactId)
                state = state.copy(chatUnreadCount = positionNotifications.chatUnreadCount(user.id), chatUnreadByContact = positionNotifications.chatUnreadByContact(user.id))
            }
            PositionNotificationWorker.schedule(getApplication())
        }
    }

    fun login(email: String, password: String): Job = performAuth {
        val user = api.login(email.trim(), password)
        state = state.copy(user = user, selectedTab = MainTab.Home, message = "Welcome back, ${user.name}.", chatUnreadCount = positionNotifications.chatUnreadCount(user.id), chatUnreadByContact = positionNotifications.chatUnreadByContact(user.id))
        PositionNotificationWorker.schedule(getApplication())
    }

    fun register(name: String, email: String, password: String, confirm: String) {
        // A password mismatch is caught before any request; no Job is launched.
        if (password != confirm) {
            state = state.copy(error = "Passwords do not match.")
            return
        }
        performAuth {
            val cleanEmail = email.trim().lowercase()
            val message = api.register(name.trim(), cleanEmail, password)
            state = state.copy(
                authScreen = AuthScreen.VerifyOtp,
                pendingEmail = cleanEmail,
                message = message,
            )
        }
    }

    fun verifyOtp(otp: String): Job = performAuth {
        // This relies on pendingEmail being stored by register, so registration has to run first.
        val user = api.verifyRegistration(state.pendingEmail, otp.trim())
        state = state.copy(user = user, selectedTab = MainTab.Home, message = "Your account has been verified.", chatUnreadCount = positionNotifications.chatUnreadCount(user.id), chatUnreadByContact = positionNotifications.chatUnreadByContact(user.id))
        PositionNotificationWorker.schedule(getApplication())
    }

    fun requestPasswordReset(email: String): Job = performAuth {
        val cleanEmail = email.trim().lowercase()
        val message = api.requestPasswordReset(cleanEmail)
        state = state.copy(authScreen = AuthScreen.ResetPassword, pendingEmail = cleanEmail, message = message)
    }

    fun confirmPasswordReset(otp: String, password: String, confirm: String) {
        if (password != confirm) {
            state = state.copy(error = "Passwords do not match.")
            return
        }
        performAuth {
            // This uses the email stored by requestPasswordReset. On success it returns to Login
            // without signing in.
            val message = api.confirmPasswordReset(state.pendingEmail, otp.trim(), password)
            state = state.copy(authScreen = AuthScreen.Login, message = message)
        }
    }

    /**
     * Any earlier notice is cleared first. runCatching keeps a failure from skipping the reset of
     * loading to false at the end.
     */
    private fun performAuth(block: suspend () -> Unit): Job = viewModelScope.launch {
        state = state.copy(loading = true, error = null, message = null)
        runCatching { block() }.onFailure {
            state = state.copy(error = friendlyError(it))
        }
        state = state.copy(loading = false)
    }

}
