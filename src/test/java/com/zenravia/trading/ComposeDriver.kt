package com.zenravia.trading

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Drives a Compose activity through its semantics tree, as a user would: finds texts, scrolls,
 * taps and types, and runs the main looper (with its clock) in between.
 */
class ComposeDriver(private val activity: ComponentActivity) {
    private fun root(): ViewRootForTest {
        fun search(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { search(group.getChildAt(it)) } }
        return checkNotNull(search(activity.window.decorView)) { "no Compose content" }
    }

    fun idle(millis: Long = 100) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            left -= 16
        }
    }

    private fun nodes(): List<SemanticsNode> = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text)

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun visible(text: String, exact: Boolean): SemanticsNode? = nodes().firstOrNull { node ->
        node.texts().any { if (exact) it == text else it.contains(text) }
    }

    /** Finds a text, scrolling the screen's lists down and then from the top if it is not shown. */
    fun find(text: String, exact: Boolean = false): SemanticsNode {
        visible(text, exact)?.let { return it }
        val scrollables = { nodes().filter { SemanticsActions.ScrollBy in it.config && it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null } }
        for (pass in 0 until 2) {
            scrollables().forEach { node -> node.config[SemanticsActions.ScrollBy].action?.invoke(0f, if (pass == 0) -100_000f else 0f) }
            idle(50)
            repeat(30) {
                visible(text, exact)?.let { return it }
                scrollables().forEach { node -> node.config[SemanticsActions.ScrollBy].action?.invoke(0f, 500f) }
                idle(50)
            }
        }
        error("\"$text\" is not on screen; texts: ${texts()}")
    }

    fun has(text: String): Boolean = visible(text, exact = false) != null

    fun tap(text: String, exact: Boolean = true) {
        val node = find(text, exact)
        val clickable = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
        clickable.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        val field = generateSequence(find(label)) { it.parent }.first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Runs the app until [text] shows, for up to [timeoutMs] of real time. */
    fun waitFor(text: String, timeoutMs: Long = 30_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!has(text)) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" never showed; texts: ${texts()}" }
            idle(100)
            Thread.sleep(30)
        }
    }

    @Suppress("unused")
    private val origin = Offset.Zero
}
