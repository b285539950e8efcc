/*
 * Drives the real MainActivity under Robolectric through a ComposeDriver and checks what each main
 * screen shows and what taps do to the shared store. Each test first prepares data on the server
 * with the inherited helpers, such as sign-up and trades. It then starts the activity, so the
 * screen loads that data on its first refresh. Assertions mix on-screen text, found through the
 * driver, with store.state, which the screens and the test both read.
 */
package com.zenravia.trading

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ScreensTest : AppTestBase() {
    /**
     * Builds, creates and resumes the activity, then blocks until the home screen's BALANCE label
     * is drawn, so every test begins on a loaded home tab.
     */
    private fun start(): ComposeDriver =
        ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).also { it.waitFor("BALANCE") }

    @Test
    fun homeShowsTheBalanceAndAnOpenPosition() {
        signUp("Hugo")
        trade("BUY", close = false)
        val app = start()
        app.waitFor("$10,000.00")
        app.find("Hugo")
        app.find("0.10 lots at", exact = false)
        app.tap("View history ›")
        assertEquals(MainTab.History, store.state.selectedTab)
    }

    @Test
    fun tappingAQuoteSelectsItOnMt5AndOpensTheChart() {
        signUp()
        val app = start()
        app.tap("Market")
        app.waitFor("GBPUSD")
        app.tap("GBPUSD")
        app.waitFor("Chart and Bot synchronized to GBPUSD.")
        assertEquals(MainTab.Chart, store.state.selectedTab)
        app.find("GBPUSD · M15")
    }

    @Test
    fun aSideFilterHidesTheOtherSidesTrades() {
        signUp()
        trade("BUY", close = true)
        trade("SELL", close = true)
        val app = start()
        app.tap("History")
        app.waitFor("Lot: 0.10")
        // Reads the first shown text containing " Win / " and adds its first and fourth
        // space-separated words; for a text shaped like "1 Win / 1 …" those words are 1 and 1,
        // giving 2.
        fun shownTrades() = app.find(" Win / ").let { app.texts().first { it.contains(" Win / ") } }
            .split(" ").let { it[0].toInt() + it[3].toInt() }
        assertEquals(2, shownTrades())
        // The side filter changes only what is listed, which is why the store must still hold both
        // trades afterwards.
        app.tap("SELL")
        assertEquals(1, shownTrades())
        assertEquals(2, store.state.trades.size)
    }

    @Test
    fun accountModeButtonsEndConfirmedByMt5() {
        signUp()
        val app = start()
        app.tap("Account")
        app.waitFor("MT5 LIVE")
        app.tap("ON")
        app.waitFor("MT5 mode confirmed: ON.")
        app.tap("WATCH")
        app.waitFor("MT5 mode confirmed: WATCH.")
    }

    @Test
    fun deletingTheAccountAsksForThePassword() {
        signUp()
        val app = start()
        app.tap("Account")
        app.tap("Delete my account")
        app.tap("Delete account")
        assertTrue(app.has("Delete account?"))
        app.type("Current app password", "wrong-pass")
        app.tap("Delete account")
        app.waitFor("Incorrect password.")
        app.tap("Delete my account")
        app.type("Current app password", "secret-pass")
        app.tap("Delete account")
        app.waitFor("Welcome back")
        assertTrue(app.has("Your account was deleted."))
    }
}
