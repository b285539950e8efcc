/*
 * A view model that keeps one immutable state value and replaces it through copy on every change,
 * covering strategy scripts, notices, test notifications, sign-in and session restore. Script
 * actions use the scriptBusy flag so that only one runs at a time, and they clear it again on both
 * success and failure. After any successful sign-in, registration or restored session, the monitor
 * service is started and then refreshDashboard is called.
 */
package com.zenravia.trading

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val api: ApiClient
    private val positionNotifications: PositionNotificationManager
    private val scriptPrefs: SharedPreferences
    /**
     * Tab and contact to open from a notification; restoreSession reads them and clears them only
     * after a user is restored.
     */
    private var pendingNotificationTab: MainTab? = null

    private var pendingNotificationContactId: Int? = null

    /**
     * Does nothing while another script action runs or when no script version is active; on
     * success the active version id is cleared, so a second call returns at once.
     */
    fun stopStrategy(): Job = viewModelScope.launch {
        if (state.scriptBusy || state.activeScriptVersionId == null) return@launch
        state = state.copy(scriptBusy = true, error = null)
        api.runCatching { stopKsl() }
            .onSuccess { message ->
                state = state.copy(flash = message, activeScriptVersionId = null, scriptBusy = false)
            }
            .onFailure { error -> state = state.copy(error = friendlyError(error), scriptBusy = false) }
    }

    /**
     * The template source is written to preferences under the draft key before the state changes,
     * so the loaded draft is stored even though it is not saved as a script.
     */
    fun useStrategyTemplate(templateId: Long): Job = viewModelScope.launch {
        if (state.scriptBusy) return@launch
        state = state.copy(scriptBusy = true, error = null)
        api.runCatching { strategyTemplate(templateId) }
            .onSuccess { template ->
                scriptPrefs.edit().putString(scriptDraftKey(), template.source).apply()
                // The loaded source replaces the draft, so earlier validation no longer applies.
                state = state.copy(
                    scriptDraft = template.source,
                    scriptValidationErrors = emptyList(),
                    scriptValidated = false,
                    scriptBusy = false,
                    flash = "${template.name} loaded as an unsaved draft."
                )
            }
            .onFailure { error -> state = state.copy(error = friendlyError(error), scriptBusy = false) }
    }

    fun selectChatContact(contactId: Int) {
        state = state.copy(selectedContactId = contactId)
    }

    fun clearNotice() {
        state = state.copy(flash = null, error = null)
    }

    /**
     * notifyTest returns false when the notification could not be posted, and that case is shown
     * as an error rather than a flash.
     */
    fun testPositionNotification() {
        val sent = positionNotifications.notifyTest()
        state = if (sent) {
            state.copy(flash = "Test position notification sent.")
        } else {
            state.copy(error = "Enable Zenravia notifications in Android Settings, then test again.")
        }
    }

    /**
     * Only the email is trimmed; the password goes through unchanged. Unread chat counts are read
     * from the notification manager for this user id.
     */
    fun login(email: String, password: String): Job = performAuth {
        val user = api.login(email.trim(), password)
        state = state.copy(
            user = user,
            flash = "Welcome back, ${user.name}.",
            selectedTab = MainTab.Home,
            chatUnreadCount = positionNotifications.chatUnreadCount(user.id),
            chatUnreadByContact = positionNotifications.chatUnreadByContact(user.id)
        )
        PositionMonitorService.start(getApplication())
        refreshDashboard()
    }

    fun register(name: String, email: String, password: String, confirm: String) {
        // A mismatch is reported before any network call, and in that case no auth job is started.
        if (password != confirm) {
            state = state.copy(error = "Passwords do not match.")
            return
        }
        performAuth {
            val user = api.register(name, email.trim(), password)
            state = state.copy(user = user, flash = "Your spark account is active.", selectedTab = MainTab.Home)
            PositionMonitorService.start(getApplication())
            refreshDashboard()
        }
    }

    /**
     * When me() fails, the user becomes null, the error holds the friendly message, and both
     * unread values reset to 0 and empty.
     */
    private fun restoreSession(): Job = viewModelScope.launch {
        state = state.copy(loading = true)
        val result = api.runCatching { me() }
        val restoredUser = result.getOrNull()
        val launchTab = pendingNotificationTab
        val launchContactId = pendingNotificationContactId
        // A pending notification target is only applied once a session is restored.
        state = state.copy(
            loading = false,
            user = restoredUser,
            error = result.exceptionOrNull()?.let(::friendlyError),
            selectedTab = if (restoredUser != null && launchTab != null) launchTab else state.selectedTab,
            selectedContactId = if (restoredUser != null && launchContactId != null) launchContactId else state.selectedContactId,
            chatUnreadCount = restoredUser?.let { positionNotifications.chatUnreadCount(it.id) } ?: 0,
            chatUnreadByContact = restoredUser?.let { positionNotifications.chatUnreadByContact(it.id) }.orEmpty()
        )
        // Without a restored user, the pending targets stay set. A chat target with a contact is
        // marked read, and the unread values are then read again so the badge already counts it as
        // read.
        restoredUser?.also {
            pendingNotificationTab = null
            pendingNotificationContactId = null
            if (launchTab == MainTab.Chat && launchContactId != null) {
                positionNotifications.markChatRead(userId = it.id, contactId = launchContactId)
                state = state.copy(
                    chatUnreadCount = positionNotifications.chatUnreadCount(it.id),
                    chatUnreadByContact = positionNotifications.chatUnreadByContact(it.id)
                )
            }
            PositionMonitorService.start(getApplication())
            refreshDashboard()
        }
    }

}
