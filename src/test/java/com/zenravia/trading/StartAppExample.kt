/*
 * Runs the app's launch path once and saves what the first screen shows. Robolectric builds
 * MainActivity, a ComposeDriver waits for the sign-in screen, and then the window is rendered to a
 * PNG. The visible texts are written beside the PNG and printed.
 */
package com.zenravia.trading

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the server stand-in runs, MainActivity opens under Robolectric (the
 * app's Android host here) pointed at it, and the first screen is left as a PNG and a text list in
 * target/start/. Nobody is signed in by it. Not part of the test run (see the pom's excludes).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppExample : AppTestBase() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeDriver(activity)
        screen.waitFor("Sign in")
        val out = File("target/start").apply { mkdirs() }
        // Native graphics mode lets drawToBitmap produce real pixels; PNG is lossless, so the
        // quality argument has no effect.
        File(out, "first-screen.png").outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "first-screen.txt").writeText(screen.texts().joinToString("\n", postfix = "\n"))
        println("Stand-in: ${StubServer.baseUrl}\nFirst screen: ${out.absolutePath}/first-screen.png\n" + screen.texts().joinToString("\n"))
    }
}
