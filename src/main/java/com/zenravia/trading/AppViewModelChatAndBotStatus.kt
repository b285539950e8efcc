/*
 * Fetches chat data and bot and position status from the API, writes the results into the shared
 * `state` through `setState`, and passes incoming messages and new positions to the notification
 * manager. Each public method launches a coroutine in `viewModelScope` and returns its `Job`, so
 * callers can wait for or cancel it. `refreshChat` and `refreshBotStatus` do nothing while no user
 * is set. `sendChat` starts a silent `refreshChat` after a successful send. Failures become
 * `friendlyError` text in `state.error`.
 */
package com.zenravia.trading

import android.app.Application
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import com.zenravia.trading.data.ChatUpload
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient()

    private val positionNotifications = PositionNotificationManager(application)

    fun refreshChat(silent: Boolean = true): Job = viewModelScope.launch {
        // With no signed-in user, the method returns before any loading flag or error is touched.
        state.user ?: return@launch
        if (!silent) setState(state.copy(error = null, isChatLoading = true))
        runCatching { api.chat() }
            .onSuccess { chat ->
                val userId = state.user?.id
                // Drops the signed-in user's own entry and keeps only the first contact for each
                // id.
                val activeContacts = chat.contacts
                    .filter { userId == null || it.id != userId }
                    .distinctBy { it.id }
                val contactsById = activeContacts.associateBy { it.id }
                val support = chat.support?.takeIf { userId == null || it.id != userId }
                // Keep the current selection if it is still listed, otherwise prefer support,
                // then the first contact that can be messaged, then any contact.
                val selected = state.selectedContactId?.takeIf { contactsById.containsKey(it) }
                    ?: support?.id
                    ?: activeContacts.firstOrNull { it.canMessage }?.id
                    ?: activeContacts.firstOrNull()?.id
                // The last argument is true when the chat tab is not open. The result is null when
                // there is no user id.
                val chatSync = userId?.let {
                    positionNotifications.syncIncomingChatMessages(
                        it,
                        chat.messages,
                        state.selectedTab != MainTab.Chat,
                    )
                }
                setState(
                    state.copy(
                        isChatLoading = false,
                        chatMessages = chat.messages,
                        chatContacts = activeContacts,
                        selectedContactId = selected,
                        chatUnreadCount = chatSync?.unreadCount ?: userId?.let {
                            positionNotifications.chatUnreadCount(it)
                        } ?: state.chatUnreadCount,
                        chatUnreadByContact = userId?.let {
                            positionNotifications.chatUnreadByContact(it)
                        } ?: state.chatUnreadByContact,
                        aiAutoReplyEnabled = chat.aiAutoReplyEnabled,
                    )
                )
                // Reads `state` after the update above, so this picks image attachments whose
                // previews are not already cached.
                val missingImages = chat.messages.filter { message ->
                    val mime = message.attachment?.mime
                    mime?.startsWith("image/", ignoreCase = true) == true &&
                        !state.chatImagePreviews.containsKey(message.id)
                }
                if (missingImages.isNotEmpty()) {
                    // Download or decode failures are dropped one message at a time. A null bitmap
                    // from undecodable bytes is skipped as well, so that message is tried again on
                    // the next refresh.
                    val previews = missingImages.mapNotNull { message ->
                        runCatching {
                            val bytes = api.downloadChatAttachment(message.attachment!!.downloadUrl)
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            bitmap?.let { message.id to it }
                        }.getOrNull()
                    }.toMap()
                    if (previews.isNotEmpty()) {
                        // Merges the new previews into the existing map without replacing it.
                        setState(state.copy(chatImagePreviews = state.chatImagePreviews + previews))
                    }
                }
            }
            .onFailure { error ->
                setState(state.copy(isChatLoading = false, error = friendlyError(error)))
            }
    }

    fun refreshBotStatus(silent: Boolean = false): Job = viewModelScope.launch {
        state.user ?: return@launch
        if (!silent) setState(state.copy(refreshing = true, error = null))

        // Both requests run at the same time. Because each is wrapped in `runCatching`, a failure
        // in one does not cancel the other.
        val botDeferred = async { runCatching { api.botStatus() } }
        val positionsDeferred = async { runCatching { api.positions() } }
        val bot = botDeferred.await()
        val position = positionsDeferred.await()
        // New-position notifications fire only when the positions request succeeded.
        position.getOrNull()?.let { openPositions ->
            state.user?.let { user ->
                positionNotifications.notifyNewPositions(
                    userId = user.id,
                    positions = openPositions,
                )
            }
        }
        // A failed request keeps the previous bot status and positions. Only a non-silent bot
        // failure sets `error`, and a positions failure never does. A silent call leaves
        // `refreshing` as it was.
        setState(
            state.copy(
                refreshing = if (silent) state.refreshing else false,
                botStatus = bot.getOrNull() ?: state.botStatus,
                // The pending mode is cleared once the bot reports it as effective.
                requestedAutoTradeMode = state.requestedAutoTradeMode.takeIf { requested ->
                    bot.getOrNull()?.effectiveAutoTradeMode?.let { confirmed -> normalizeAutoTradeMode(confirmed) } != requested
                },
                positions = position.getOrNull() ?: state.positions,
                error = if (bot.isFailure && !silent) friendlyError(bot.exceptionOrNull()!!) else state.error,
            )
        )
    }

    fun sendChat(message: String, attachment: ChatUpload? = null, onSent: () -> Unit = {}): Job =
        viewModelScope.launch {
            // `onSent` runs only on success and before the refresh starts. The refresh is not
            // awaited.
            runCatching { api.sendChat(message, attachment) }
                .onSuccess {
                    onSent()
                    refreshChat(silent = true)
                }
                .onFailure { error -> setState(state.copy(error = friendlyError(error))) }
        }

}
