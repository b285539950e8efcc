/*
 * Wraps a Robolectric activity whose UI is Compose and acts on it only through merged semantics
 * nodes, from the activity's root and any dialogs shown over it. Every lookup first tries the
 * current screen. If the text is missing, it scrolls each vertical scrollable to the top and then
 * down in steps. After each action, the main looper runs for about 100 ms of app time so
 * recomposition and effects happen. find, tap, type and waitFor all rest on the same node list, in
 * which dialog nodes come first.
 */
package com.zenravia.trading

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives a Compose activity through its semantics tree, as a user would: finds texts, scrolls,
 * taps and types, and runs the main looper (with its clock) in between.
 */
class ComposeDriver(private val activity: ComponentActivity) {
    /** The activity's Compose root, then those of the dialogs shown over it. */
    private fun roots(): List<ViewRootForTest> {
        // Depth-first search for the first view that is a Compose test root.
        fun search(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { search(group.getChildAt(it)) } }
        // Only dialogs still showing count; each one's decor view is searched the same way.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView?.let(::search) }
        return listOfNotNull(search(activity.window.decorView)) + dialogs
    }

    /** Runs [millis] of the app's clock, frame by frame, never ahead of real time. */
    fun idle(millis: Long = 100) {
        // Steps of 16 ms, about one frame, each paired with 16 ms of real sleep so other threads
        // keep pace with the looper clock. The default 100 runs seven steps, 112 ms, because the
        // loop stops only once the remaining time is zero or below.
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
            left -= 16
        }
    }

    /**
     * Reversed, so the nodes of the last-shown dialog come before the activity's, and a text
     * present in both is found in the dialog.
     */
    private fun nodes(): List<SemanticsNode> = roots().reversed().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Joins a node's displayed texts with its editable text, so a field also matches by what has
     * been typed into it.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text)

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun matches(node: SemanticsNode, text: String, exact: Boolean) = node.texts().any { if (exact) it == text else it.contains(text) }

    private fun visible(text: String, exact: Boolean): SemanticsNode? = nodes().firstOrNull { matches(it, text, exact) }

    /** The control (the node with a click action) around a shown [text], if any. */
    private fun control(text: String, exact: Boolean): SemanticsNode? = nodes()
        .filter { matches(it, text, exact) }
        .firstNotNullOfOrNull { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }

    /** Scrolls the screen's lists down, then from the top, until [probe] finds something. */
    private fun <T : Any> scrollTo(text: String, probe: () -> T?): T {
        // Tried once before any scrolling, so text already on screen costs no scroll.
        probe()?.let { return it }
        // A lambda, so the scrollables are looked up again after each scroll and recomposition.
        val scrollables = { nodes().filter { SemanticsActions.ScrollBy in it.config && it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null } }
        for (pass in 0 until 2) {
            // Pass 0 jumps up by 100,000 px to start from the top; pass 1 scrolls by zero, so it
            // continues from where pass 0 stopped. Each pass then scrolls down 500 px at a time,
            // up to 30 times, for at most 61 probes in all.
            scrollables().forEach { node -> node.config[SemanticsActions.ScrollBy].action?.invoke(0f, if (pass == 0) -100_000f else 0f) }
            idle(16)
            repeat(30) {
                probe()?.let { return it }
                scrollables().forEach { node -> node.config[SemanticsActions.ScrollBy].action?.invoke(0f, 500f) }
                idle(16)
            }
        }
        // Lists every text on screen in the failure, to show what was there instead.
        error("\"$text\" is not on screen; texts: ${texts()}")
    }

    /** Finds a text, scrolling the screen's lists if it is not shown. */
    fun find(text: String, exact: Boolean = false): SemanticsNode = scrollTo(text) { visible(text, exact) }

    fun has(text: String): Boolean = visible(text, exact = false) != null

    /** How many texts on screen are exactly [text]. */
    fun count(text: String): Int = texts().count { it == text }

    /** Taps the control that shows [text]; a disabled one ignores the tap, as on a device. */
    fun tap(text: String, exact: Boolean = true) {
        val clickable = scrollTo(text) { control(text, exact) }
        // A node marked Disabled is not clicked, but the looper still runs, as after a real tap.
        if (SemanticsProperties.Disabled !in clickable.config) clickable.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        // The label is found first, then its ancestors are walked to the first node that accepts
        // SetText; first() throws if none does. The new value replaces the field's whole content.
        val field = generateSequence(find(label)) { it.parent }.first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Runs the app until [text] shows, for up to [timeoutMs] of real time. */
    fun waitFor(text: String, timeoutMs: Long = 30_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var round = 0
        while (!has(text)) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" never showed; texts: ${texts()}" }
            // Now and then the lists are scrolled through, for a text below the fold.
            if (++round % 20 == 0 && runCatching { find(text) }.isSuccess) return
            idle(100)
        }
    }
}
