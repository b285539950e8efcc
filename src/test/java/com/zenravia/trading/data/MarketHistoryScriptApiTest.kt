/*
 * Calls the market, history, script and template services directly against the stub server, with a
 * fresh trader in each test. The tests cover quote lists and the exchange rate, a trade opened and
 * closed through the chart service, and script validation diagnostics. They also follow a template
 * from draft to active to stopped.
 */
package com.zenravia.trading.data

import com.zenravia.trading.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarketHistoryScriptApiTest {
    private val api = StubServer.services()

    @Test
    fun marketWatchListsQuotesAndTheRateComesFromTheRateService() = runBlocking {
        StubServer.signUp(api)
        val quotes = api.market.marketWatch()
        assertTrue(quotes.size >= 10)
        val gold = quotes.first { it.symbol == "XAUUSD" }
        assertTrue(gold.ask > gold.bid && gold.bid > 0.0)
        val rate = api.home.usdToPhpRate()
        assertTrue(rate.rate > 40.0 && rate.date.isNotBlank())
    }

    @Test
    fun historyListsAClosedTrade() = runBlocking {
        StubServer.signUp(api)
        val sync = api.chart.tradingSync()
        api.chart.submitManualTrade("SELL", sync.chart.symbol, sync.timeframeSync.revision)
        // The pauses give the bridge time to act on the sell and then on the cancel before history
        // is read.
        Thread.sleep(600)
        api.chart.cancelOrder(sync.chart.symbol, true, sync.timeframeSync.revision)
        Thread.sleep(600)
        api.chart.tradingSync()
        val trade = api.history.history(10).single()
        assertEquals("SELL" to sync.chart.symbol, trade.side to trade.symbol)
        assertEquals("CLOSED", trade.status)
    }

    @Test
    fun validateShowsTheDiagnosticLineOfABadScript() = runBlocking {
        StubServer.signUp(api)
        val result = api.script.validate("strategy \"Broken\" {\n  when rsi(14) < 30 { buy }\n  }\n}\n")
        assertFalse(result.valid)
        assertEquals(4, result.diagnostics.single().line)
        val missing = api.script.validate("when rsi(14) < 30 { buy }\n")
        assertEquals("KSL_MISSING_STRATEGY", missing.diagnostics.single().code)
    }

    @Test
    fun draftActivateAndStopAStrategyFromATemplate() = runBlocking {
        StubServer.signUp(api)
        val template = api.strategyTemplates.item(api.strategyTemplates.list().first().id)
        val checked = api.script.validate(template.source)
        assertTrue(checked.valid)
        // The formatted source returned by validation is what gets saved, and the draft takes the
        // template's timeframe.
        val draft = api.script.saveDraft(checked.formattedSource)
        assertEquals("draft" to template.timeframe, draft.status to draft.timeframe)
        assertEquals("active", api.script.activate(draft.id).status)
        val target = api.script.activationTarget()!!
        assertEquals("active", target.status)
        assertTrue(target.symbol.isNotBlank())
        // stop returns the confirmation text, and the first listed version then reads stopped.
        assertEquals("Active ZenraviaScript strategy stopped.", api.script.stop())
        assertEquals("stopped", api.script.versions().first().status)
    }
}
