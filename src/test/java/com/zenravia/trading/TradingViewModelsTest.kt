/*
 * Tests the Home, Market, Chart and History view models against the stub server's bridge, all
 * sharing one store. liveChart() makes a ChartViewModel and waits for a synced timeframe with no
 * chart refresh pending, which the order and symbol tests need first. A command counts as finished
 * when mobileCommandUpdating turns false and a message or error is present.
 */
package com.zenravia.trading

import com.zenravia.trading.data.BotStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TradingViewModelsTest : AppTestBase() {
    private fun liveChart(): ChartViewModel = ChartViewModel(app).also { chart ->
        chart.refreshChart()
        awaitUntil { store.state.timeframeSync.status == "synced" && !store.state.chartRefreshing }
    }

    @Test
    fun refreshDashboardLoadsTradingQuotesHistoryAndTheRateCachedForAnHour() {
        signedIn()
        val home = HomeViewModel(app)
        home.refreshDashboard()
        awaitUntil { store.state.lastRefreshed != null }
        val state = store.state
        assertEquals(10_000.0, state.health.balance!!, 0.001)
        assertTrue(state.quotes.any { it.symbol == "EURUSD" })
        assertTrue(state.usdToPhpRateAvailable && state.usdToPhpRateDate != null)
        // The rate's fetch time is saved in shared preferences. Resetting lastRefreshed lets the
        // second refresh be awaited, and an unchanged fetched_at shows that the cached rate was
        // reused instead of fetched again.
        val fetchedAt = app.getSharedPreferences("zenravia_exchange_rate", 0).getLong("fetched_at", 0)
        store.state = store.state.copy(lastRefreshed = null)
        home.refreshDashboard()
        awaitUntil { store.state.lastRefreshed != null }
        assertEquals(fetchedAt, app.getSharedPreferences("zenravia_exchange_rate", 0).getLong("fetched_at", 0))
    }

    @Test
    fun refreshMarketLoadsQuotes() {
        signedIn()
        MarketViewModel(app).refreshMarket()
        awaitUntil { store.state.quotes.isNotEmpty() }
        assertTrue(store.state.quotes.first { it.symbol == "BTCUSD" }.bid > 0.0)
    }

    @Test
    fun selectMarketSymbolEndsWithChartAndBotSynchronized() {
        signedIn()
        liveChart()
        MarketViewModel(app).selectMarketSymbol("GBPUSD")
        awaitUntil { !store.state.mobileCommandUpdating && store.state.message != null }
        assertEquals("Chart and Bot synchronized to GBPUSD.", store.state.message)
        assertEquals(MainTab.Chart, store.state.selectedTab)
        assertEquals("GBPUSD", store.state.chart.symbol)
    }

    @Test
    fun selectChartTimeframeEndsSynchronized() {
        signedIn()
        val chart = liveChart()
        // The lower-case timeframe appears upper-cased in the message, and the requested timeframe
        // is cleared once the bot reports it.
        chart.selectChartTimeframe("h1")
        awaitUntil { !store.state.mobileCommandUpdating && store.state.message != null }
        assertEquals("Chart and Bot synchronized to H1.", store.state.message)
        assertNull(store.state.requestedChartTimeframe)
        assertEquals("H1", store.state.botStatus.timeframe)
    }

    @Test
    fun buyIsConfirmedAndCancelClosesThePosition() {
        signedIn()
        val chart = liveChart()
        chart.submitManualTrade("buy", "EURUSD")
        awaitUntil { !store.state.mobileCommandUpdating && store.state.message != null }
        assertEquals("BUY order confirmed by MT5 for EURUSD.", store.state.message)
        // The one open position's ticket must reappear as the single closed trade in history after
        // the cancel.
        val ticket = store.state.positions.single().ticket
        chart.cancelOrder("EURUSD", ticket)
        awaitUntil { !store.state.mobileCommandUpdating && store.state.positions.isEmpty() }
        HistoryViewModel(app).refreshHistory()
        awaitUntil { store.state.trades.isNotEmpty() }
        assertEquals(ticket, store.state.trades.single().ticket)
    }

    @Test
    fun manualTradeGuardsRefuseWithTheirMessages() {
        signedIn()
        val chart = ChartViewModel(app)
        // An unusable symbol is refused at once, so the error is read without waiting.
        chart.submitManualTrade("BUY", "---")
        assertEquals("Unable to send the trade command because the chart symbol is unavailable.", store.state.error)
        // Without a synced chart the order is refused asynchronously; the wait skips the earlier
        // symbol error still held in the state.
        chart.submitManualTrade("BUY", "EURUSD")
        awaitUntil { store.state.error != null && !store.state.error!!.startsWith("Unable") }
        assertEquals("MT5 is not synchronized yet. Wait for the live bridge before placing an order.", store.state.error)
        liveChart()
        // Setting the effective mode on the store tests the guard without the bridge, and a
        // paused-on-loss mode is refused as OFF.
        store.state = store.state.copy(botStatus = store.state.botStatus.copy(effectiveAutoTradeMode = "PAUSED_ON_LOSS"))
        chart.submitManualTrade("SELL", "EURUSD")
        awaitUntil { store.state.error?.startsWith("AutoTrade") == true }
        assertEquals("AutoTrade is OFF. Set it to ON or MANUAL before using BUY/SELL.", store.state.error)
        // The error is cleared first, so the assertion proves that INACTIVE raised it again, this
        // time without waiting.
        store.state = store.state.copy(error = null, botStatus = store.state.botStatus.copy(effectiveAutoTradeMode = "INACTIVE"))
        chart.submitManualTrade("SELL", "EURUSD")
        assertEquals("AutoTrade is OFF. Set it to ON or MANUAL before using BUY/SELL.", store.state.error)
        // A watch-only mode with a fresh bot gets past the mode guard, but USDJPY is not the
        // confirmed chart symbol. The symbol/revision guard therefore refuses the order and leaves
        // no command pending.
        store.state = store.state.copy(error = null, botStatus = BotStatus(effectiveAutoTradeMode = "WATCH_ONLY", isStale = false))
        chart.submitManualTrade("SELL", "USDJPY")
        awaitUntil { store.state.error != null }
        assertEquals("The chart symbol/revision is not confirmed by MT5. Refresh before placing an order.", store.state.error)
        assertFalse(store.state.mobileCommandUpdating)
    }
}
