/*
 * Draws the chat tab: a row of contact chips, the thread of the selected contact, a request card
 * for contacts that cannot be messaged yet, and a composer with photo and send buttons. All data
 * comes in as parameters and every action leaves through a callback. The only local state is the
 * saveable draft, so selecting, sending, deleting and refreshing take effect only when the caller
 * passes new lists back in. A picked image becomes a ChatUpload by reading its display name and
 * MIME type from the content resolver. Message times go through parseChatTimeMillis, which is
 * public and accepts several server formats, and are shown in the device's time zone.
 */
package com.zenravia.trading.ui

import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.data.ChatContact
import com.zenravia.trading.data.ChatMessage
import com.zenravia.trading.data.ChatUpload
import com.zenravia.trading.data.User
import com.zenravia.trading.ui.theme.Amber
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

@Composable
fun ChatScreen(
    user: User,
    messages: List<ChatMessage>,
    contacts: List<ChatContact>,
    unreadByContact: Map<Int, Int>,
    imagePreviews: Map<Long, Bitmap>,
    selectedContactId: Int?,
    loading: Boolean,
    sending: Boolean,
    aiAutoReplyEnabled: Boolean,
    innerPadding: PaddingValues,
    onSend: (String) -> Unit,
    onRefresh: () -> Unit,
    onSelectContact: (Int) -> Unit,
    onDecide: (Int) -> Unit,
    onSendScreenshot: (ChatUpload) -> Unit,
    onMarkInboxRead: (Int) -> Unit,
    onRequestContact: (Int) -> Unit,
    onDelete: (Long) -> Unit,
) {
    // Kept with rememberSaveable so a half-typed message survives rotation and recreation; it is
    // not tied to a contact, so switching contacts keeps the same text.
    var draft by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    // The platform's picker; the chosen image goes out as an attachment of the selected thread.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { onSendScreenshot(chatUpload(context, it)) }
    }
    // Null when no id is selected or the id matches no contact; in the second case the thread
    // below can still hold messages, since it filters by the id alone.
    val selected = contacts.firstOrNull { it.id == selectedContactId }
    // A message belongs to the thread when the selected contact sent or received it; for the
    // support contact, messages with no recipient are included too. With no selection nothing
    // matches, so the thread is empty.
    val thread = messages.filter { message ->
        selectedContactId != null && (message.userId == selectedContactId || message.recipientId == selectedContactId ||
            (selected?.contactStatus == "support" && message.recipientId == null))
    }
    // A thread on screen is a thread read, also for messages that arrive while it is shown.
    LaunchedEffect(selectedContactId, unreadByContact[selectedContactId]) {
        // The effect is keyed on the unread count as well, so it runs again when a new message
        // raises the count while the thread is open; it calls onMarkInboxRead only while the count
        // is above zero, so an already read thread causes no call.
        selectedContactId?.takeIf { (unreadByContact[it] ?: 0) > 0 }?.let(onMarkInboxRead)
    }

    // Items in order: heading, contact chips, request card, empty hint or messages, composer,
    // refresh link; the composer is the last-but-one item and scrolls with the thread.
    LazyColumn(
        Modifier.fillMaxSize().background(AppBackground).padding(innerPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ScreenHeading("Chat", if (aiAutoReplyEnabled) "Support replies automatically." else "Support and your trading contacts.")
            if (loading) Text("Loading messages…", color = SoftText, fontSize = 12.sp)
        }
        item {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Contacts with no entry in unreadByContact count as zero unread.
                contacts.forEach { contact ->
                    ContactChip(contact, contact.id == selectedContactId, unreadByContact[contact.id] ?: 0) { onSelectContact(contact.id) }
                }
            }
        }
        // The card appears only while the selected contact cannot be messaged; the composer
        // buttons depend only on sending and on a contact being selected.
        if (selected != null && !selected.canMessage) {
            item { ContactRequestCard(selected, onDecide, onRequestContact) }
        }
        if (thread.isEmpty()) {
            item { EmptyHint(if (selected == null) "Choose a contact to start chatting." else "No messages with ${selected.name} yet.") }
        }
        // Message ids are the keys, so they must be unique within the thread; a bubble counts as
        // mine when its sender is the signed-in user, and it gets an image only when imagePreviews
        // holds that id.
        items(thread, key = { it.id }) { message ->
            ChatBubble(message, mine = message.userId == user.id, preview = imagePreviews[message.id], onDelete = onDelete)
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    placeholder = { Text("Message ${selected?.name ?: ""}".trim()) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = Mint, unfocusedBorderColor = CardStroke),
                )
                // Both buttons are disabled while a send is in flight and while no contact is
                // selected; the picker asks for any image type.
                ChatGlyphButton(ChatGlyph.Gallery, "Photo", enabled = !sending && selected != null) { picker.launch("image/*") }
                ChatGlyphButton(ChatGlyph.Send, "Send", enabled = !sending && selected != null) {
                    // The draft is handed over as typed, blank or not; only a non-blank draft is
                    // cleared, and that happens right after onSend returns.
                    onSend(draft)
                    if (draft.isNotBlank()) draft = ""
                }
            }
        }
        item { Text("Pull the latest messages", color = TerminalNavCyan, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onRefresh).padding(4.dp)) }
    }
}

@Composable
private fun ContactChip(contact: ChatContact, selected: Boolean, unread: Int, onClick: () -> Unit) {
    Column(
        Modifier
            .background(if (selected) Mint.copy(alpha = 0.14f) else CardBackground, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // An unread count above zero is appended to the name, so a contact with 3 unread shows as
        // "name (3)".
        Text(if (unread > 0) "${contact.name} ($unread)" else contact.name, color = if (selected) Mint else Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        // The status line follows contactStatus, with "pending" split by direction and any unknown
        // status read as not connected; online changes the text only for accepted contacts but
        // colors the line for every status.
        Text(
            when (contact.contactStatus) {
                "support" -> "Support"
                "accepted" -> if (contact.online) "Online" else "Contact"
                "pending" -> if (contact.direction == "incoming") "Wants to connect" else "Request sent"
                else -> "Not connected"
            },
            color = if (contact.online) Mint else SoftText,
            fontSize = 10.sp,
        )
    }
}

@Composable
private fun ContactRequestCard(contact: ChatContact, onAccept: (Int) -> Unit, onRequest: (Int) -> Unit) {
    PremiumCard(Modifier.fillMaxWidth()) {
        // Incoming and outgoing both need a pending status plus the matching direction; any other
        // combination falls through to the connect prompt.
        val incoming = contact.contactStatus == "pending" && contact.direction == "incoming"
        val outgoing = contact.contactStatus == "pending" && contact.direction == "outgoing"
        Text(
            when {
                incoming -> "${contact.name} wants to connect."
                outgoing -> "Waiting for ${contact.name} to accept."
                else -> "Connect with ${contact.name} to exchange messages."
            },
            color = Color.White,
            fontSize = 13.sp,
        )
        // A request already sent has nothing to act on, so no button; an incoming request is
        // accepted through onAccept, any other case asks for contact through onRequest.
        if (!outgoing) {
            Button(
                onClick = { if (incoming) onAccept(contact.id) else onRequest(contact.id) },
                colors = ButtonDefaults.buttonColors(containerColor = if (incoming) Mint else Amber, contentColor = AppBackground),
                modifier = Modifier.padding(top = 8.dp),
            ) { Text(if (incoming) "Accept request" else "Request contact") }
        }
    }
}

@Composable
private fun ChatBubble(message: ChatMessage, mine: Boolean, preview: Bitmap?, onDelete: (Long) -> Unit) {
    // The outer full-width column only places the bubble, at the end for own messages and at the
    // start for others; the bubble itself is capped at 290dp.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Column(
            Modifier
                .widthIn(max = 290.dp)
                .background((if (mine) ChatMineBubble else ChatRecipientBubble).copy(alpha = 0.9f), RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            if (!mine) Text(message.senderName, color = AppBackground, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // A decoded preview takes the place of the attachment line; without one, an attachment
            // shows by name only.
            preview?.let {
                Image(it.asImageBitmap(), contentDescription = message.attachment?.name, modifier = Modifier.heightIn(max = 180.dp).padding(vertical = 4.dp))
            }
            if (preview == null) message.attachment?.let { Text("▣ ${it.name}", color = AppBackground, fontSize = 12.sp) }
            // Blank text is skipped so an image-only message has no empty line.
            if (message.message.isNotBlank()) Text(message.message, color = AppBackground, fontSize = 14.sp)
        }
        Row {
            Text(chatTimeText(message.time), color = SoftText, fontSize = 9.sp)
            // Delete is offered only on own messages and passes the message id to the caller.
            if (mine) Text("  Delete", color = SoftText, fontSize = 9.sp, modifier = Modifier.clickable { onDelete(message.id) })
        }
    }
}

@Composable
private fun ChatGlyphButton(glyph: ChatGlyph, label: String, enabled: Boolean, onClick: () -> Unit) {
    val symbol = when (glyph) {
        ChatGlyph.Send -> "➤"
        ChatGlyph.Gallery -> "▣"
        else -> "•"
    }
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Mint, contentColor = AppBackground),
    ) { Text("$symbol $label", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}

/** The picked image as the view model sends it: its Uri, display name and type. */
private fun chatUpload(context: android.content.Context, uri: Uri): ChatUpload {
    val resolver = context.contentResolver
    // The display name comes from the first row of a provider query; a failing or empty query
    // falls back to the Uri's last path segment and then to "image".
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "image"
    // Text after the last dot, lower-cased with Locale.US so the result does not depend on the
    // device language; empty when the name has no dot.
    val extension = name.substringAfterLast('.', "").lowercase(Locale.US)
    // The provider's type wins, then the extension lookup, then a guess: "Chart.PNG" with no
    // provider type gives "png" and image/png from MimeTypeMap, while a name without a dot, for
    // which the map finds nothing, ends as image/jpeg.
    val mime = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        ?: if (extension.isNotBlank()) "image/$extension" else "image/jpeg"
    return ChatUpload(uri, name, mime)
}

/**
 * Formats as month, day and 24-hour time in the device's locale and default time zone; text that
 * cannot be parsed is shown unchanged.
 */
private fun chatTimeText(time: String): String =
    parseChatTimeMillis(time)?.let { SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(it)) } ?: time

/**
 * Epoch milliseconds of a server time: ISO instants and offsets, or "yyyy-MM-dd HH:mm:ss" and
 * "yyyy.MM.dd HH:mm:ss" read as UTC; null when the text is none of these.
 */
fun parseChatTimeMillis(value: String): Long? {
    val text = value.trim()
    if (text.isBlank()) return null
    // Each runCatching wraps a return from the whole function, so the first format that parses
    // ends the search and a parse exception just moves on. Instant.parse takes texts ending in Z,
    // OffsetDateTime those with a numeric offset.
    runCatching { return Instant.parse(text).toEpochMilli() }
    runCatching { return OffsetDateTime.parse(text).toInstant().toEpochMilli() }
    listOf("yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss").forEach { pattern ->
        runCatching {
            // Only the first 19 characters are parsed, exactly the length of yyyy-MM-dd HH:mm:ss,
            // so fractional seconds or a zone suffix are cut off and the rest is read as UTC; the
            // third pattern catches times with a T and no offset.
            return LocalDateTime.parse(text.take(19), DateTimeFormatter.ofPattern(pattern, Locale.US)).toInstant(ZoneOffset.UTC).toEpochMilli()
        }
    }
    return null
}
