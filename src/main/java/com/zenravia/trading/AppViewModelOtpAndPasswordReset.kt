package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import kotlinx.coroutines.launch

// Account-verification and password-reset actions, and the shared runner that wraps them
// in a coroutine and reports their loading and error state.
class AppViewModel(
    application: Application,
    val api: ApiClient = ApiClient()
) : AndroidViewModel(application) {

    private val positionNotifications = PositionNotificationManager(application)

    fun verifyOtp(otp: String) = performAuth {
        // Uses the email kept in state from the earlier step, and drops surrounding whitespace
        // from the code.
        val user = api.verifyRegistration(state.pendingEmail, otp.trim())
        state = state.copy(
            user = user,
            message = "Your account has been verified.",
            activeTab = MainTab.Home,
            unreadChatCount = positionNotifications.chatUnreadCount(user.id),
            unreadChatByContact = positionNotifications.chatUnreadByContact(user.id)
        )
        PositionMonitorService.start(getApplication())
        refreshDashboard()
    }

    fun requestPasswordReset(email: String) = performAuth {
        api.requestPasswordReset(email)
    }

    fun confirmPasswordReset(otp: String, password: String, confirm: String) {
        // Checked before launching, so a mismatch never reaches the server or shows the loading
        // state.
        if (password != confirm) {
            state = state.copy(error = "Passwords do not match.")
            return
        }
        performAuth {
            val message = api.confirmPasswordReset(state.pendingEmail, otp.trim(), password)
            state = state.copy(message = message, authScreen = AuthScreen.Login)
        }
    }

    // Shows the loading state while the block runs and turns any failure into an error message.
    private fun performAuth(block: suspend () -> Unit) = viewModelScope.launch {
        // Clears the previous outcome so only this run's error or message is shown.
        state = state.copy(loading = true, error = null, message = null)
        runCatching { block() }.onFailure {
            state = state.copy(error = friendlyError(it))
        }
        // Runs whether the block succeeded or failed, since runCatching does not rethrow.
        state = state.copy(loading = false)
    }
}
