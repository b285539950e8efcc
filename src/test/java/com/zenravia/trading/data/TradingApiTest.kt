/*
 * Drives the trading services directly against the stub server's bridge: sync snapshots, manual
 * orders, symbol and timeframe changes, auto-trade modes, stale bridges and the credentials each
 * route receives. Commands are acknowledged asynchronously, so syncUntil polls tradingSync until
 * its condition holds, usually until the bot's acknowledged nonce reaches the receipt's nonce.
 * Stub settings are shared by every test in the JVM, so restoreRoutes turns the mobile command
 * route back on after each test.
 */
package com.zenravia.trading.data

import com.zenravia.trading.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TradingApiTest {
    private val api = StubServer.services()

    @After
    fun restoreRoutes() {
        StubServer.settings("mobile_command_route" to true)
    }

    /** Polls the trading sync until [done] holds, as the view models do. */
    private fun syncUntil(done: (TradingSyncSnapshot) -> Boolean): TradingSyncSnapshot = runBlocking {
        // Makes up to 20 polls 300 ms apart, about 6 s in all, before failing.
        repeat(20) {
            val snapshot = api.chart.tradingSync()
            if (done(snapshot)) return@runBlocking snapshot
            Thread.sleep(300)
        }
        error("the stand-in's MT5 bridge never reached the expected state")
    }

    @Test
    fun tradingSyncReadsTheLiveBridge() = runBlocking {
        StubServer.signUp(api)
        val sync = api.home.tradingSync()
        assertEquals("EURUSD", sync.chart.symbol)
        assertEquals("EURUSD" to "M15", sync.botStatus.symbol to sync.botStatus.timeframe)
        assertEquals(10_000.0, sync.health.balance!!, 0.001)
        assertFalse(sync.health.stale || sync.botStatus.isStale)
        assertEquals("synced", sync.timeframeSync.status)
        assertTrue(sync.timeframeSync.revision > 0)
        assertTrue(sync.chart.bars.size >= 100)
        assertTrue(sync.positions.isEmpty())
    }

    @Test
    fun buyIsAcknowledgedAndOpensAPosition() {
        StubServer.signUp(api)
        val sync = runBlocking { api.chart.tradingSync() }
        val receipt = runBlocking { api.chart.submitManualTrade("BUY", "EURUSD", sync.timeframeSync.revision) }
        // Once the acknowledged nonce reaches the receipt's nonce, the status and positions
        // reflect this command.
        val after = syncUntil { it.botStatus.mobileCommandAckNonce >= receipt.nonce }
        assertEquals("ACCEPTED", after.botStatus.mobileCommandStatus)
        assertEquals("BUY", after.positions.single().side)
        assertEquals(listOf("BUY"), runBlocking { api.bot.positions() }.map { it.side })
    }

    @Test
    fun aTradeWithAStaleRevisionIsRejectedWithAReason() {
        StubServer.signUp(api)
        val sync = runBlocking { api.chart.tradingSync() }
        // A revision five ahead of the confirmed one cannot match, so the bridge rejects the order
        // with a reason that mentions the revision.
        val receipt = runBlocking { api.chart.submitManualTrade("SELL", "EURUSD", sync.timeframeSync.revision + 5) }
        val after = syncUntil { it.botStatus.mobileCommandAckNonce >= receipt.nonce }
        assertEquals("REJECTED", after.botStatus.mobileCommandStatus)
        assertTrue(after.botStatus.mobileCommandReason.contains("revision"))
        assertTrue(after.positions.isEmpty())
    }

    @Test
    fun selectingASymbolThenATimeframeMovesTheChart() {
        StubServer.signUp(api)
        val before = runBlocking { api.market.tradingSync() }.timeframeSync.revision
        runBlocking { api.market.selectMobileSymbol("XAUUSD") }
        syncUntil { it.chart.symbol == "XAUUSD" && it.botStatus.symbol == "XAUUSD" }
        runBlocking { api.chart.selectMobileTimeframe("XAUUSD", "h1") }
        val after = syncUntil { it.chart.timeframe == "H1" && it.timeframeSync.status == "synced" }
        assertEquals("XAUUSD" to "H1", after.botStatus.symbol to after.botStatus.timeframe)
        // The symbol change and the timeframe change each raise the revision by one, hence before
        // + 2.
        assertEquals(before + 2, after.timeframeSync.revision)
        assertEquals("H1", runBlocking { api.chart.timeframeState() }.confirmed)
        // The chart fetched afterwards belongs to the new symbol and reports 2 digits.
        assertEquals(2, runBlocking { api.chart.chart(50) }.digits)
    }

    @Test
    fun watchModeIsReflectedByTheMonitorSnapshot() = runBlocking {
        StubServer.signUp(api)
        api.bot.setMobileAutoTradeMode("off")
        // The snapshot is read after a fixed pause that lets the bridge apply the mode; lower-case
        // off still reads back as OFF.
        Thread.sleep(1_500)
        assertEquals("OFF", api.bot.monitorSnapshot()!!.botStatus.effectiveAutoTradeMode)
        api.bot.setMobileAutoTradeMode("WATCH")
        Thread.sleep(1_500)
        val snapshot = api.bot.monitorSnapshot()!!
        assertEquals("WATCH", snapshot.botStatus.effectiveAutoTradeMode)
        assertEquals(10_000.0, snapshot.health.balance!!, 0.001)
    }

    @Test
    fun commandsFallBackToMobileOrderControlWhenMobileCommandIs404() {
        StubServer.signUp(api)
        // With the mobile command route turned off, the order must still be acknowledged through
        // the fallback and open one position.
        StubServer.settings("mobile_command_route" to false)
        val sync = runBlocking { api.chart.tradingSync() }
        val receipt = runBlocking { api.chart.submitManualTrade("BUY", "EURUSD", sync.timeframeSync.revision) }
        val after = syncUntil { it.botStatus.mobileCommandAckNonce >= receipt.nonce }
        assertEquals(1, after.positions.size)
    }

    @Test
    fun aStaleBridgeYieldsStaleHealth() = runBlocking {
        val (_, email) = StubServer.signUp(api)
        // The stale flag is set for this trader's email, and the stale bridge reports no
        // positions.
        StubServer.settings("email" to email, "bridge_stale" to true)
        val sync = api.chart.tradingSync()
        assertTrue(sync.health.stale)
        assertTrue(sync.botStatus.isStale)
        assertNull(sync.positions.firstOrNull())
    }

    @Test
    fun theMt5KeyGoesOnlyToTradingRoutes() = runBlocking {
        val (user, _) = StubServer.signUp(api)
        api.market.marketWatch()
        api.chat.chatMessages()
        // The stub records the last headers for each path. The trading route must carry the user's
        // key in both key headers, while the chat route gets neither and relies on the session
        // cookie.
        val trading = StubServer.get("__stub/last-headers?path=api/trading/symbols").getJSONObject("headers")
        val chat = StubServer.get("__stub/last-headers?path=api/chat/messages").getJSONObject("headers")
        assertEquals(user.apiKey, trading.optString("x-api-key"))
        assertEquals(user.apiKey, trading.optString("x-mt5-api-key"))
        assertFalse(chat.has("x-api-key") || chat.has("x-mt5-api-key"))
        assertTrue(chat.optString("cookie").contains("zenravia_session="))
    }
}
