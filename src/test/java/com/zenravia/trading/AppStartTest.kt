package com.zenravia.trading

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AppStartTest : AppTestBase() {
    private fun start(intent: Intent? = null): ComposeDriver {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        return ComposeDriver(controller.setup().get()).also { it.idle() }
    }

    @Test
    fun startShowsTheLoginFormAndSignInShowsHome() {
        val (_, email) = signUp("Dana Reyes")
        kotlinx.coroutines.runBlocking { api.account.logout() }
        val app = start()
        app.waitFor("Welcome back")
        app.type("Email", email)
        app.type("Password", "secret-pass")
        app.tap("Sign in")
        app.waitFor("Dana Reyes")
        app.waitFor("BALANCE")
        assertTrue(app.has("Welcome back, Dana Reyes."))
    }
}
