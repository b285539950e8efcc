/*
 * Calls the auth and account services directly through one ApiServices client against the stub
 * server. Each test signs up a fresh trader, and the client's session follows whichever login or
 * verification ran last, so me() reflects the current sign-in. failure() runs a suspending call
 * and returns the ApiException it must throw, so tests can check status codes and the server's
 * messages.
 */
package com.zenravia.trading.data

import com.zenravia.trading.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthAndAccountApiTest {
    private val api = StubServer.services()

    private fun failure(block: suspend () -> Unit): ApiException = runBlocking {
        try {
            block()
            fail("expected an ApiException")
            // Kotlin sees fail as returning Unit, so this throw ends the try branch in Nothing and
            // lets the whole expression have the type ApiException.
            throw AssertionError()
        } catch (error: ApiException) {
            error
        }
    }

    @Test
    fun registerVerifyOtpAndMeShowTheUser() = runBlocking {
        val email = "reg-${System.nanoTime()}@example.com"
        assertTrue(api.auth.register("Ana Cruz", email, "secret-pass").contains(email))
        val user = api.auth.verifyRegistration(email, StubServer.otp(email))
        assertEquals("Ana Cruz", api.auth.me()?.name)
        assertTrue(user.apiKey.startsWith("mt5-"))
    }

    @Test
    fun loginAndLogout() = runBlocking {
        val (user, email) = StubServer.signUp(api)
        api.account.logout()
        assertNull(api.auth.me())
        assertEquals(user.id, api.auth.login(email, "secret-pass").id)
        assertEquals(user.id, api.auth.me()?.id)
    }

    @Test
    fun wrongPasswordAndWrongOtpCarryTheServersMessage() {
        val (_, email) = StubServer.signUp(api)
        val login = failure { api.auth.login(email, "not-the-password") }
        assertEquals(401, login.statusCode)
        assertEquals("Invalid email or password.", login.message)
        val otp = failure { api.auth.verifyRegistration("nobody@example.com", "000000") }
        assertEquals("Invalid or expired code.", otp.message)
    }

    @Test
    fun passwordResetByOtp() = runBlocking {
        val (_, email) = StubServer.signUp(api)
        api.auth.requestPasswordReset(email)
        api.auth.confirmPasswordReset(email, StubServer.otp(email), "new-secret-1")
        api.account.logout()
        // Logging in with the new password proves that the reset replaced the old one.
        assertEquals(email, api.auth.login(email, "new-secret-1").email)
    }

    @Test
    fun deleteAccountChecksThePassword() {
        val (_, email) = StubServer.signUp(api)
        assertEquals("Incorrect password.", failure { api.account.deleteAccount("wrong") }.message)
        // The wrong password leaves the account intact. The right one deletes it and ends the
        // session, and the same login then fails with 401.
        runBlocking { api.account.deleteAccount("secret-pass") }
        assertNull(runBlocking { api.auth.me() })
        assertEquals(401, failure { api.auth.login(email, "secret-pass") }.statusCode)
    }
}
