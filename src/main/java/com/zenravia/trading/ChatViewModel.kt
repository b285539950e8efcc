/*
 * Loads, sends and manages chat messages and contacts for the signed-in user, keeping the results
 * in the shared view-model state. refreshChat is the hub: it fetches a snapshot, filters contacts,
 * picks a selection, syncs unread counts through positionNotifications, then downloads missing
 * image previews. Opening a contact, sending, requesting and accepting each trigger a silent
 * refresh afterwards. The chatRefreshInFlight flag lets only one refresh run at a time, so a
 * refresh asked for while one is pending is dropped rather than queued.
 */
package com.zenravia.trading

import android.app.Application
import android.graphics.BitmapFactory
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ChatUpload
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : BaseAppViewModel(application) {
    /**
     * Set before the coroutine launches and cleared in its finally block, so overlapping calls
     * return at once.
     */
    private var chatRefreshInFlight = false
    private val api = runtime.api.chat

    /**
     * Does nothing without a signed-in user; marks the contact's messages read before re-reading
     * the counts, so the new totals already exclude them.
     */
    fun openChatContact(contactId: Int) {
        state.user?.let { user ->
            positionNotifications.markChatRead(user.id, state.chatMessages, contactId)
            state = state.copy(
                selectedContactId = contactId,
                chatUnreadCount = positionNotifications.chatUnreadCount(user.id),
                chatUnreadByContact = positionNotifications.chatUnreadByContact(user.id)
            )
            refreshChat(silent = true)
        }
    }

    /**
     * Changes only the selection; unlike openChatContact it marks nothing read and does not
     * refresh.
     */
    fun selectChatContact(contactId: Int) {
        state = state.copy(
            selectedContactId = contactId
        )
    }

    fun refreshChat(silent: Boolean = false) {
        if (state.user == null || chatRefreshInFlight) return
        chatRefreshInFlight = true
        viewModelScope.launch {
            try {
                // A silent refresh leaves chatLoading and any shown error untouched.
                if (!silent) state = state.copy(chatLoading = true, error = null)
                runCatching { api.chat() }
                    .onSuccess { snapshot ->
                        val currentUserId = state.user?.id
                        // Drops the user's own entry and keeps only the first contact for each
                        // repeated id.
                        val contacts = snapshot.contacts
                            .filterNot { currentUserId != null && it.id == currentUserId }
                            .distinctBy { it.id }
                        // Support is discarded when it is the current user, so the user is never
                        // selected as their own chat partner.
                        val support = snapshot.support?.takeIf { currentUserId == null || it.id != currentUserId }
                        val preservedSelection = state.selectedContactId
                        // Keep the current selection while it is still listed, else prefer support, then the first messageable contact.
                        val nextSelection = preservedSelection?.takeIf { id -> contacts.any { it.id == id } }
                            ?: support?.id
                            ?: contacts.firstOrNull { it.canMessage }?.id
                            ?: contacts.firstOrNull()?.id
                        // The last argument is true when the user is on any tab other than Chat;
                        // chatSync stays null when no user is signed in.
                        val chatSync = currentUserId?.let { userId ->
                            positionNotifications.syncIncomingChatMessages(
                                userId,
                                snapshot.messages,
                                state.selectedTab != MainTab.Chat
                            )
                        }
                        state = state.copy(
                            chatLoading = false,
                            chatMessages = snapshot.messages,
                            chatContacts = contacts,
                            selectedContactId = nextSelection,
                            chatUnreadCount = chatSync?.unreadCount ?: currentUserId?.let { positionNotifications.chatUnreadCount(it) } ?: state.chatUnreadCount,
                            chatUnreadByContact = currentUserId?.let { positionNotifications.chatUnreadByContact(it) } ?: state.chatUnreadByContact,
                            aiAutoReplyEnabled = snapshot.aiAutoReplyEnabled
                        )
                        // Matches image MIME types case-insensitively and skips messages whose
                        // preview is already cached, so each image is fetched at most once.
                        val missingPreviews = snapshot.messages
                            .filter { msg ->
                                msg.attachment?.mime?.startsWith("image/", true) == true &&
                                    !state.chatImagePreviews.containsKey(msg.id)
                            }
                        if (missingPreviews.isNotEmpty()) {
                            // Failed downloads and undecodable images are skipped.
                            val fetched = missingPreviews.mapNotNull { msg ->
                                runCatching {
                                    // The filter above guarantees a non-null attachment here.
                                    val attachment = msg.attachment!!
                                    val bytes = api.downloadChatAttachment(attachment.downloadUrl)
                                    // A null decode returns null straight from the mapNotNull
                                    // lambda, so that message is left out just like a failed
                                    // download.
                                    msg.id to (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@mapNotNull null)
                                }.getOrNull()
                            }.toMap()
                            if (fetched.isNotEmpty()) {
                                state = state.copy(chatImagePreviews = state.chatImagePreviews + fetched)
                            }
                        }
                    }
                    .onFailure { error ->
                        state = state.copy(chatLoading = false, error = friendlyError(error))
                    }
            } finally {
                chatRefreshInFlight = false
                // Clears the loading flag on every exit, including cancellation, because the
                // failure path alone would not reach it.
                if (state.chatLoading) state = state.copy(chatLoading = false)
            }
        }
    }

    fun sendChat(
        message: String,
        attachment: com.zenravia.trading.data.ChatUpload? = null,
        onSent: () -> Unit = {}
    ): Job =
        viewModelScope.launch {
            val clean = message.trim()
            // Text is trimmed first, so whitespace-only text with no attachment sends nothing.
            if (clean.isBlank() && attachment == null) return@launch
            val selectedContact = state.chatContacts.firstOrNull { it.id == state.selectedContactId }
            val senderIsAdmin = state.user?.role.equals("admin", ignoreCase = true)
            // Admins may send to any contact; if the selected id is not in the contact list, the
            // check is skipped and the send goes ahead.
            if (selectedContact != null && !senderIsAdmin && !selectedContact.canMessage) {
                state = state.copy(error = "Accept the contact request before sending a message.")
                return@launch
            }
            state = state.copy(chatSending = true, error = null)
            runCatching { api.sendChat(clean, state.selectedContactId, attachment) }
                .onSuccess {
                    // Runs before the state update, letting the caller clear its input once the
                    // server has accepted the message.
                    onSent()
                    state = state.copy(chatSending = false, message = "Message sent.")
                    // Dropped if another refresh is still running.
                    refreshChat(silent = true)
                }
                .onFailure { error -> state = state.copy(chatSending = false, error = friendlyError(error)) }
        }

    fun deleteChat(messageId: Long): Job =
        viewModelScope.launch {
            runCatching { api.deleteChat(messageId) }
                .onSuccess { state = state.copy(chatMessages = state.chatMessages.filterNot { it.id == messageId }, message = "Message deleted.") }
                .onFailure { error -> state = state.copy(error = friendlyError(error)) }
        }

    fun requestContact(userId: Int): Job =
        viewModelScope.launch {
            runCatching { api.requestChatContact(userId) }
                .onSuccess { state = state.copy(message = "Contact request sent."); refreshChat(silent = true) }
                .onFailure { error -> state = state.copy(error = friendlyError(error)) }
        }

    fun acceptContact(userId: Int): Job =
        viewModelScope.launch {
            runCatching { api.acceptChatContact(userId) }
                .onSuccess { state = state.copy(message = "Contact accepted."); refreshChat(silent = true) }
                .onFailure { error -> state = state.copy(error = friendlyError(error)) }
        }
}
