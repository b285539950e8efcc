/*
 * Drives the chat and chart tabs of the running activity with ComposeDriver and checks results
 * both on screen and through direct API calls. start waits for the home screen's BALANCE before
 * tapping a tab, so each test begins signed in on home. The tests cover text and image messages,
 * accepting a contact request, timeframe changes and trades, and the strategy script builder.
 */
package com.zenravia.trading

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ChatAndChartScreensTest : AppTestBase() {
    /**
     * Kept so the picker test can reach the activity's shadow and answer the started activity.
     */
    private lateinit var activity: MainActivity

    private fun start(tab: String): ComposeDriver {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return ComposeDriver(activity).also {
            it.waitFor("BALANCE")
            it.tap(tab)
        }
    }

    private fun ComposeDriver.send(text: String) {
        type("Message", text)
        tap("➤ Send")
    }

    @Test
    fun aMessageToSupportShowsInTheThreadAndABlankOneSendsNothing() {
        signUp()
        val app = start("Chat")
        app.waitFor("No messages with Zenravia Support yet.")
        app.send("   ")
        assertTrue(runBlocking { api.chat.chatMessages() }.isEmpty())
        // The field is found by its current text, the three spaces left by the blank send, rather
        // than by its label.
        app.type("   ", "hello")
        app.tap("➤ Send")
        app.waitFor("hello")
        assertEquals(listOf("hello"), runBlocking { api.chat.chatMessages() }.map { it.message })
    }

    @Test
    fun aPickedImageIsSentAndComesBackAsAPreview() {
        signUp()
        val app = start("Chat")
        app.waitFor("Zenravia Support")
        app.tap("▣ Photo")
        // The host answers the platform picker with an image, as the user's choice would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val image = Uri.fromFile(File("src/main/res/drawable/logo_zenravia.png").absoluteFile)
        // The image Uri goes back as the picker's result. idle then lets the app start the send.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        app.idle()
        awaitUntil { store.state.chatImagePreviews.isNotEmpty() }
        val sent = runBlocking { api.chat.chatMessages() }.single().attachment!!
        assertEquals("logo_zenravia.png" to "image/png", sent.name to sent.mime)
    }

    @Test
    fun acceptingAPendingRequestLetsAMessageBeSent() {
        val (ann, annEmail) = signUp("Ann")
        signUp("Bob")
        runBlocking {
            // The request is sent by the user signed up last, then the API logs in as the
            // recipient, so the app starts with an incoming request.
            api.chat.requestChatContact(ann.id)
            api.auth.login(annEmail, "secret-pass")
        }
        val app = start("Chat")
        // exact = false lets the tap match a row whose text only contains the name.
        app.tap("Bob", exact = false)
        app.waitFor("Bob wants to connect.")
        app.tap("Accept request")
        app.waitFor("Contact accepted.")
        app.send("hi Bob")
        app.waitFor("hi Bob")
    }

    @Test
    fun timeframeBuyAndCloseOnTheChart() {
        signUp()
        val app = start("Chart")
        app.waitFor("EURUSD · M15")
        app.tap("H1")
        app.waitFor("Chart and Bot synchronized to H1.")
        app.tap("BUY EURUSD")
        app.waitFor("BUY order confirmed by MT5 for EURUSD.")
        // Cancelling pending orders must leave the open position, so the count is 1 before and
        // after. Close then moves it into history, which the last assertion counts.
        assertEquals(1, store.state.positions.size)
        app.tap("Cancel pending orders")
        app.waitFor("No pending orders on EURUSD.")
        assertEquals(1, store.state.positions.size)
        app.tap("Close")
        awaitUntil { store.state.positions.isEmpty() && !store.state.mobileCommandUpdating }
        assertEquals(1, runBlocking { api.history.history() }.size)
    }

    @Test
    fun scriptBuilderValidatesSavesActivatesAndUsesATemplate() {
        signUp()
        val app = start("Chart")
        app.waitFor("EMA Crossover")
        app.type("Script source", "when rsi(14) < 30 { buy }")
        app.tap("Validate")
        // A script without a strategy declaration fails validation with a line and column
        // position.
        app.waitFor("Line 1, column 1: Missing strategy \"name\" declaration.")
        app.type("Script source", "strategy \"Dip buyer\" {\n  when rsi(14) < 30 { buy }\n}")
        app.tap("Save & activate")
        app.waitFor("Strategy activation confirmed by the EA bridge.")
        app.find("(active)")
        app.tap("Refresh")
        app.waitFor("Target: EURUSD M15 • active")
        app.tap("Stop strategy")
        app.waitFor("Active ZenraviaScript strategy stopped.")
        app.tap("Refresh")
        // The leading space makes the match hit the strategy's status line, not a button.
        app.waitFor(" stopped · M15")
        app.tap("Use")
        app.waitFor("EMA Crossover loaded as an unsaved draft.")
        assertTrue(store.state.scriptSource.startsWith("strategy \"EMA Crossover\""))
    }
}
