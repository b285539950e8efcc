/*
 * Starts MainActivity under Robolectric and drives its Compose UI through ComposeDriver to check
 * the start-up paths. These are: login leading to home, registration with an emailed code, a
 * wrong-password error, password reset, and a notification intent that opens the chat tab.
 * Accounts are created with StubServer and then logged out over the API, so the activity starts
 * with no session and must show the login form.
 */
package com.zenravia.trading

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AppStartTest : AppTestBase() {
    private fun start(intent: Intent? = null): ComposeDriver {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        // setup() takes the activity through create, start and resume. The driver then idles once,
        // so the first frames and the session check begin before any text is looked for.
        return ComposeDriver(controller.setup().get()).also { it.idle() }
    }

    @Test
    fun startShowsTheLoginFormAndSignInShowsHome() {
        val (_, email) = signUp("Dana Reyes")
        // Logout keeps the account on the server but ends the session, so the app must open on the
        // login form rather than on home.
        runBlocking { api.account.logout() }
        val app = start()
        app.waitFor("Welcome back")
        app.type("Email", email)
        app.type("Password", "secret-pass")
        app.tap("Sign in")
        app.waitFor("Dana Reyes")
        app.waitFor("BALANCE")
        assertTrue(app.has("Welcome back, Dana Reyes."))
    }

    @Test
    fun registerThenTheOtpFormSignsIn() {
        val app = start()
        app.waitFor("Create an account")
        app.tap("Create an account")
        // nanoTime makes the address differ on each run, so registration never meets an address
        // that is already taken.
        val email = "ui-${System.nanoTime()}@example.com"
        app.type("Full name", "Ivy Tan")
        app.type("Email", email)
        app.type("Password", "secret-pass")
        app.type("Confirm password", "secret-pass")
        app.tap("Register")
        app.waitFor("Verify your email")
        // The code is read from StubServer for this address, in place of an inbox.
        app.type("Verification code", StubServer.otp(email))
        app.tap("Verify")
        app.waitFor("Ivy Tan")
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorUntilDismissed() {
        val (_, email) = signUp()
        runBlocking { api.account.logout() }
        val app = start()
        app.waitFor("Welcome back")
        app.type("Email", email)
        app.type("Password", "wrong-pass")
        app.tap("Sign in")
        app.waitFor("Invalid email or password.")
        app.tap("Dismiss")
        // has matches substrings, so after Dismiss no text may even contain the error.
        assertTrue(!app.has("Invalid email or password."))
    }

    @Test
    fun forgotThenResetReturnsToLogin() {
        val (_, email) = signUp()
        runBlocking { api.account.logout() }
        val app = start()
        app.waitFor("Forgot password?")
        app.tap("Forgot password?")
        app.type("Email", email)
        app.tap("Send reset code")
        app.waitFor("Reset password")
        app.type("Reset code", StubServer.otp(email))
        app.type("New password", "brand-new-1")
        app.type("Confirm new password", "brand-new-1")
        app.tap("Set new password")
        app.waitFor("Welcome back")
        assertTrue(app.has("Password updated. You can sign in now."))
    }

    @Test
    fun aChatNotificationIntentOpensTheChatTabAfterTheSessionCheck() {
        signUp()
        // Both extras ride on the launch intent. The test waits for the chat tab's subtitle, then
        // reads the tab and the contact id from the shared store.
        val intent = Intent(this.app, MainActivity::class.java).putExtra("open_chat", true).putExtra("chat_contact_id", 1)
        val app = start(intent)
        app.waitFor("Support and your trading contacts.")
        assertEquals(MainTab.Chat, store.state.selectedTab)
        assertEquals(1, store.state.selectedContactId)
    }
}
