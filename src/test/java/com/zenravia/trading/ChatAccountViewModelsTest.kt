/*
 * Calls ChatViewModel and AccountViewModel directly, with no UI, and waits on the shared
 * AppStateStore they write to. Each test first restores a session with signedIn. The chat tests
 * cover blank input, image previews, deletion, contact requests between two users, and unread
 * counts. The account tests cover mode changes, the test notification, logout and account
 * deletion.
 */
package com.zenravia.trading

import android.net.Uri
import androidx.work.WorkInfo
import com.zenravia.trading.data.ChatUpload
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatAccountViewModelsTest : AppTestBase() {
    @Test
    fun sendTextAndImageToSupportAndSeeThePreview() {
        signedIn()
        val chat = ChatViewModel(app)
        chat.refreshChat()
        awaitUntil { store.state.selectedContactId != null && !store.state.chatLoading }
        // The blank send must add nothing: only the trimmed "hello" and the image message make up
        // the two messages counted below.
        chat.sendChat("   ")
        chat.sendChat(" hello ")
        awaitUntil { store.state.chatMessages.any { it.message == "hello" } }
        val png = File("src/main/res/drawable/logo_zenravia.png")
        chat.sendChat("chart", ChatUpload(Uri.fromFile(png), "chart.png", "image/png"))
        awaitUntil { store.state.chatImagePreviews.isNotEmpty() }
        // Exactly one preview is expected, and its width must be 96.
        assertEquals(96, store.state.chatImagePreviews.values.single().width)
        assertEquals(2, store.state.chatMessages.size)
        chat.deleteChat(store.state.chatMessages.first().id)
        awaitUntil { store.state.chatMessages.size == 1 }
    }

    @Test
    fun contactRequestAcceptAndUnreadCountsClearOnOpening() {
        val (bob, bobEmail) = signUp("Bob")
        val (ann, annEmail) = signedIn("Ann")
        val chat = ChatViewModel(app)
        // Logs in over the API and writes that user into the store with the error cleared. The
        // following chat refresh is then made as that user.
        fun switchTo(user: com.zenravia.trading.data.User, email: String) {
            runBlocking { api.auth.login(email, "secret-pass") }
            store.state = store.state.copy(user = user, error = null)
            chat.refreshChat()
        }
        chat.refreshChat()
        awaitUntil { store.state.chatContacts.any { it.id == bob.id } }
        // The request shows as pending for the sender and as incoming for the recipient. Sending
        // is refused until the recipient accepts.
        chat.requestContact(bob.id)
        awaitUntil { store.state.chatContacts.any { it.id == bob.id && it.contactStatus == "pending" } }
        switchTo(bob, bobEmail)
        awaitUntil { store.state.chatContacts.any { it.id == ann.id && it.direction == "incoming" } }
        store.state = store.state.copy(selectedContactId = ann.id)
        chat.sendChat("hi")
        awaitUntil { store.state.error != null }
        assertEquals("Accept the contact request before sending a message.", store.state.error)
        chat.acceptContact(ann.id)
        awaitUntil { store.state.chatContacts.any { it.id == ann.id && it.canMessage } }
        switchTo(ann, annEmail)
        awaitUntil { store.state.chatContacts.any { it.id == bob.id && it.canMessage } }
        store.state = store.state.copy(selectedContactId = bob.id)
        chat.sendChat("hi Bob")
        awaitUntil { store.state.chatMessages.any { it.message == "hi Bob" } }
        switchTo(bob, bobEmail)
        // Unread counts are kept per contact. Opening the contact must bring the total to 0 at
        // once, since no wait comes before the assertion.
        awaitUntil { store.state.chatUnreadByContact[ann.id] == 1 }
        chat.openChatContact(ann.id)
        assertEquals(0, store.state.chatUnreadCount)
    }

    @Test
    fun setWatchModeEndsConfirmedByMt5() {
        signedIn()
        val account = AccountViewModel(app)
        account.refreshMt5Control()
        awaitUntil { !store.state.refreshing && store.state.health.balance != null }
        // Each change waits for botControlUpdating to drop. "manual" is confirmed as WATCH, and
        // the requested mode is cleared once confirmed.
        account.setMobileAutoTradeMode("on")
        awaitUntil { !store.state.botControlUpdating }
        assertEquals("MT5 mode confirmed: ON.", store.state.message)
        account.setMobileAutoTradeMode("manual")
        awaitUntil { !store.state.botControlUpdating }
        assertEquals("MT5 mode confirmed: WATCH.", store.state.message)
        assertNull(store.state.requestedAutoTradeMode)
    }

    @Test
    fun testNotificationIsPostedOnlyWhenAllowed() {
        signedIn()
        val account = AccountViewModel(app)
        account.testPositionNotification()
        // Asserted right after the call, with no wait, so the message is set synchronously.
        // Denying the permission turns the same call into an error.
        assertEquals("Test position notification sent.", store.state.message)
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        account.testPositionNotification()
        assertEquals("Enable Zenravia notifications in Android Settings, then test again.", store.state.error)
    }

    @Test
    fun logoutSignsOutAndCancelsTheWorker() {
        signedIn()
        AccountViewModel(app).logout()
        awaitUntil { store.state.user == null }
        assertEquals("You have been signed out.", store.state.message)
        // Logout must cancel the unique poll work and leave the API with no current user.
        assertEquals(WorkInfo.State.CANCELLED, pollWork().single().state)
        assertNull(runBlocking { api.auth.me() })
    }

    @Test
    fun deleteAccountRefusesABlankPasswordThenDeletes() {
        signedIn()
        val account = AccountViewModel(app)
        // A blank password is refused before any wait. A wrong one waits for the server's message
        // and leaves the user signed in.
        account.deleteAccount("  ")
        assertEquals("Enter your current password.", store.state.error)
        account.deleteAccount("wrong-pass")
        awaitUntil { store.state.error == "Incorrect password." }
        assertTrue(store.state.user != null)
        account.deleteAccount("secret-pass")
        awaitUntil { store.state.user == null }
        assertEquals("Your account was deleted.", store.state.message)
    }
}
