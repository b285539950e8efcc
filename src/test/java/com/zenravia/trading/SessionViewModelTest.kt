/*
 * Checks AppSessionViewModel's sign-in, registration, password reset and notification routing
 * against the stub server. Each test builds the view model only after setting up server state,
 * since the helper must wait for checkingSession to turn false after construction. pollWork()
 * shows whether signing in scheduled the background worker.
 */
package com.zenravia.trading

import androidx.work.WorkInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionViewModelTest : AppTestBase() {
    private fun session() = AppSessionViewModel(app).also { awaitUntil { !it.state.checkingSession } }

    @Test
    fun restoresTheStoredSessionAtStart() {
        val (user, _) = signUp("Rita")
        val session = session()
        assertEquals(user.id, session.state.user?.id)
        // A restored session also enqueues exactly one worker.
        assertEquals(WorkInfo.State.ENQUEUED, pollWork().single().state)
    }

    @Test
    fun loginSetsTheUserAndHomeTabAndSchedulesTheWorker() {
        val (_, email) = signUp("Lia")
        runBlocking { api.account.logout() }
        val session = session()
        assertNull(session.state.user)
        session.selectTab(MainTab.Chart)
        // The padded email must be trimmed, and a successful login moves the tab from Chart back
        // to Home.
        session.login(" $email ", "secret-pass")
        awaitUntil { !session.state.loading && session.state.user != null }
        assertEquals(MainTab.Home, session.state.selectedTab)
        assertEquals("Welcome back, Lia.", session.state.message)
        assertEquals(WorkInfo.State.ENQUEUED, pollWork().single().state)
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        val (_, email) = signUp()
        runBlocking { api.account.logout() }
        val session = session()
        session.login(email, "nope-nope")
        awaitUntil { session.state.error != null }
        assertEquals("Invalid email or password.", session.state.error)
        assertNull(session.state.user)
    }

    @Test
    fun registerWithMismatchedPasswordsSendsNothing() {
        val session = session()
        // The two passwords differ only in letter case, which still counts as a mismatch. The
        // error is set synchronously, and the stub holds no code for the address, showing that no
        // registration was sent.
        session.register("Nia", "nia@example.com", "secret-pass", "secret-pasS")
        assertEquals("Passwords do not match.", session.state.error)
        assertFalse(StubServer.get("__stub/otp?email=nia@example.com").optBoolean("ok"))
    }

    @Test
    fun registerThenVerifyOtpSignsIn() {
        val session = session()
        val email = "new-${System.nanoTime()}@example.com"
        // The email is sent upper-cased and padded; pendingEmail must come back trimmed and
        // lower-cased, matching the address the code was issued for.
        session.register("Noel", " ${email.uppercase()} ", "secret-pass", "secret-pass")
        awaitUntil { session.state.authScreen == AuthScreen.VerifyOtp }
        assertEquals(email, session.state.pendingEmail)
        session.verifyOtp(StubServer.otp(email))
        awaitUntil { session.state.user != null }
        assertEquals("Your account has been verified.", session.state.message)
    }

    @Test
    fun passwordResetRequestThenConfirmReturnsToLogin() {
        val (_, email) = signUp()
        runBlocking { api.account.logout() }
        val session = session()
        session.navigateAuth(AuthScreen.ForgotPassword)
        session.requestPasswordReset(email)
        awaitUntil { session.state.authScreen == AuthScreen.ResetPassword }
        session.confirmPasswordReset(StubServer.otp(email), "fresh-pass-1", "fresh-pass-1")
        awaitUntil { session.state.authScreen == AuthScreen.Login }
        assertEquals("Password updated. You can sign in now.", session.state.message)
        // clearNotice removes the message left by the reset.
        session.clearNotice()
        assertNull(session.state.message)
    }

    @Test
    fun aNotificationTapBeforeSignInOpensChatWithTheContactOnceSignedIn() {
        signUp()
        val session = AppSessionViewModel(app)
        // The target arrives before the session check ends; it is kept and applied once the stored
        // user is restored, opening chat with contact 1.
        session.handleNotificationTarget(openChat = true, openPositions = false, chatContactId = 1)
        awaitUntil { !session.state.checkingSession }
        assertEquals(MainTab.Chat, session.state.selectedTab)
        assertEquals(1, session.state.selectedContactId)
        // A later target with openPositions leads to the Account tab while the user stays signed
        // in.
        session.handleNotificationTarget(openChat = false, openPositions = true)
        assertEquals(MainTab.Account, session.state.selectedTab)
        assertTrue(session.state.user != null)
    }
}
