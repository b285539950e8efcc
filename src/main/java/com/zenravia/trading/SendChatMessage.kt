/*
 * Sends a trimmed chat message, with an optional attachment, to the selected contact. Non-admin
 * viewers cannot send to a contact that does not allow messaging yet. A successful send refreshes
 * the chat.
 */
package com.zenravia.trading

import com.zenravia.trading.data.ChatUpload

private suspend fun AppViewModel.sendChatMessage(message: String, attachment: ChatUpload?, onSent: () -> Unit) {
    val clean = message.trim()
    // Whitespace-only text with an attachment still goes through, sent as an empty string.
    if (clean.isBlank() && attachment == null) return
    val recipient = state.chatContacts.firstOrNull { it.id == state.selectedContactId }
    val viewerIsAdmin = state.user?.role?.equals("admin", ignoreCase = true) == true
    if (recipient != null && !viewerIsAdmin && !recipient.canMessage) {
        state = state.copy(error = "Accept the contact request before sending a message.")
        return
    }
    state = state.copy(error = null, busy = true)
    // busy is cleared on both outcomes; onSent runs before the success message is set.
    runCatching { api.sendChat(clean, state.selectedContactId, attachment) }
        .onSuccess {
            onSent()
            state = state.copy(message = "Message sent.", busy = false)
            refreshChat(true)
        }
        .onFailure { state = state.copy(error = friendlyError(it), busy = false) }
}
