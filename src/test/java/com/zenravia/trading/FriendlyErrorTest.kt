/*
 * Reaches the protected friendlyError of BaseAppViewModel through a private subclass. The test
 * checks how IOExceptions are told apart by message text, that other messages pass through
 * unchanged, and that blank or null errors get the generic text.
 */
package com.zenravia.trading

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test

class FriendlyErrorTest : AppTestBase() {
    private class Probe(app: android.app.Application) : BaseAppViewModel(app) {
        fun map(error: Throwable?) = friendlyError(error)
    }

    @Test
    fun errorsMapInOrder() {
        val probe = Probe(app)
        // This message also contains "timeout", so the host case must be checked before the
        // timeout case. The "Read TIMEOUT" line shows that the timeout match ignores case.
        assertEquals("No internet connection, or the Meridian server cannot be reached.",
            probe.map(IOException("Unable to resolve host \"x\": timeout")))
        assertEquals("Unable to connect to the Meridian server.", probe.map(IOException("failed to connect; timeout")))
        assertEquals("The server response timed out. Please try again.", probe.map(IOException("Read TIMEOUT")))
        assertEquals("Invalid email or password.", probe.map(IllegalStateException("Invalid email or password.")))
        assertEquals("An unexpected error occurred. Please try again.", probe.map(RuntimeException(" ")))
        assertEquals("An unexpected error occurred. Please try again.", probe.map(null))
    }
}
