/*
 * Checks the chat service against the stub server: support messages, image attachments and
 * contacts between two traders. One client is shared within a test, so each sign-up or login
 * changes which trader the later calls act as.
 */
package com.zenravia.trading.data

import android.net.Uri
import com.zenravia.trading.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatApiTest {
    private val api = StubServer.services()

    @Test
    fun messageToSupportShowsInChatWithTheSupportContactFirst() = runBlocking {
        StubServer.signUp(api, "Ben Ong")
        api.chat.sendChat("hello support", null)
        val snapshot = api.chat.chat()
        assertEquals("Zenravia Support", snapshot.support?.name)
        assertEquals(snapshot.support?.id, snapshot.contacts.first().id)
        assertEquals("hello support", snapshot.messages.last().message)
        assertEquals("hello support", api.chat.chatMessages(1).single().message)
    }

    @Test
    fun imageAttachmentIsSentAsMultipartAndDownloadsBack() = runBlocking {
        StubServer.signUp(api)
        // The 3000 bytes written to a temp file are sent as a multipart upload, and the download
        // must return them byte for byte.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File.createTempFile("shot", ".png").apply { writeBytes(bytes) }
        api.chat.sendChat("screenshot", null, ChatUpload(Uri.fromFile(file), "shot.png", "image/png"))
        val attachment = api.chat.chatMessages().last().attachment!!
        assertEquals("shot.png", attachment.name)
        assertArrayEquals(bytes, api.chat.downloadChatAttachment(attachment.downloadUrl))
    }

    @Test
    fun contactRequestAcceptLetsUsersMessageAndDelete() = runBlocking {
        val (bob, bobEmail) = StubServer.signUp(api, "Bob")
        val (ann, annEmail) = StubServer.signUp(api, "Ann")
        // The second trader, signed in last, cannot message the first before they are contacts,
        // and the call fails with 403.
        val refused = runCatching { api.chat.sendChat("hi", bob.id) }.exceptionOrNull() as ApiException
        assertEquals(403, refused.statusCode)
        api.chat.requestChatContact(bob.id)
        // As the first trader, the request shows as pending and incoming; accepting it lets the
        // second trader send messages.
        api.auth.login(bobEmail, "secret-pass")
        val pending = api.chat.chat().contacts.first { it.id == ann.id }
        assertEquals("pending" to "incoming", pending.contactStatus to pending.direction)
        api.chat.acceptChatContact(ann.id)
        api.auth.login(annEmail, "secret-pass")
        api.chat.sendChat("hi Bob", bob.id)
        val sent = api.chat.chatMessages().last()
        assertEquals("hi Bob" to ann.id, sent.message to sent.userId)
        // Deleting the sent message must remove it from the list.
        api.chat.deleteChat(sent.id)
        assertTrue(api.chat.chatMessages().none { it.id == sent.id })
    }
}
