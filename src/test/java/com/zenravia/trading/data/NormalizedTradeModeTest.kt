/*
 * Pins how free-form mode strings map to WATCH, ON, OFF, HYBRID or the --- placeholder for blank
 * input, and checks that tradeModeText keeps OFF.
 */
package com.zenravia.trading.data

import com.zenravia.trading.ui.tradeModeText
import org.junit.Assert.assertEquals
import org.junit.Test

class NormalizedTradeModeTest {
    @Test
    fun modesMapAsTheRuleSays() {
        assertEquals("WATCH", "watch off".normalizedTradeMode())
        assertEquals("ON", "enabled".normalizedTradeMode())
        assertEquals("ON", "AUTO ON".normalizedTradeMode())
        assertEquals("OFF", "paused".normalizedTradeMode())
        assertEquals("OFF", "TURNED OFF".normalizedTradeMode())
        assertEquals("---", "  ".normalizedTradeMode())
        assertEquals("HYBRID", "hybrid".normalizedTradeMode())
        // "inactive" normalizes to OFF before it is shown.
        assertEquals("OFF", "inactive".normalizedTradeMode().tradeModeText())
    }
}
