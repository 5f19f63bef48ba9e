package com.cyvador.bubbook.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.MainActivity
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs MainActivity without a Compose test rule, so the app's coroutines resume on the main thread as on a device
 * (under the rule's test dispatcher a coroutine that comes back from withContext(IO) goes on on the IO thread, and a
 * navigate or popBackStack there throws). Nodes are read from every window's semantics; taps and typing go through
 * the nodes' semantics actions, and time passes frame by frame on Robolectric's main looper.
 */
internal class AppDriver(intent: Intent? = null) : AutoCloseable {
    init {
        // System animations off, as on a test device (the app then reduces its motion): the add sheet's opening slap
        // gives its grid 500 ms of wall time to be laid out, and here layout waits for the driver's next step.
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    val scenario: ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The compose views of every window (the activity, dialogs, popups), topmost window first. */
    private fun composeRoots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.reversed().flatMap(::roots)
    }

    fun nodes(): List<SemanticsNode> = composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    fun tagged(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The texts of the node tagged [tag] and of the nodes inside it (empty while it isn't shown). */
    fun textsIn(tag: String): List<String> {
        fun of(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::of)
        return tagged(tag)?.let(::of).orEmpty()
    }

    /** Lets [ms] of frames pass on the main looper. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // A compose view lays out changed content when it draws, and Robolectric draws nothing.
        composeRoots().forEach { it.measureAndLayoutForTest() }
    }

    fun await(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                "timed out waiting for $what; on screen: ${texts()} ${nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }}"
            }
            idle()
            Thread.sleep(10)
        }
    }

    fun awaitTag(tag: String): SemanticsNode {
        await(tag) { tagged(tag) != null }
        return tagged(tag)!!
    }

    fun awaitText(text: String) = await(text) { texts().any { text in it } }

    /** The node itself if it takes clicks, else the nearest ancestor that does (a row whose click sits on its container). */
    private fun clickable(node: SemanticsNode?) = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }

    /*
     * The actions below let a frame pass before they look: the content a former action opened may still be recomposing
     * (the add sheet re-keys its cells as it opens; a field turns editable once tapped).
     */

    /** Clicks [tag] once it takes clicks (a row is drawn before its page's data loads, and takes no click until then). */
    fun click(tag: String) {
        idle()
        await("$tag clickable") { clickable(tagged(tag)) != null }
        clickable(tagged(tag))!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the clickable row or button that holds [text] (or, with [exact], exactly [text]). */
    fun clickText(text: String, exact: Boolean = false) {
        fun node() = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { if (exact) it.text == text else text in it.text } }
        idle()
        await(text) { node() != null }
        clickable(node())!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the field tagged [tag], or the text field inside it (the tag may sit on the field's frame). */
    fun type(tag: String, text: String) {
        fun field(node: SemanticsNode): SemanticsNode? =
            if (SemanticsActions.SetText in node.config) node else node.children.firstNotNullOfOrNull(::field)
        idle()
        await("$tag editable") { tagged(tag)?.let(::field) != null }
        field(tagged(tag)!!)!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    override fun close() = scenario.close()
}
