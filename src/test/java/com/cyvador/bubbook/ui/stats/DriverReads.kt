package com.cyvador.bubbook.ui.stats

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.cyvador.bubbook.ui.AppDriver

/*
 * Robolectric never draws, and Compose re-lays out a changed subtree (lazy rows, a sheet's cells) from its draw pass:
 * without a rule, those nodes stay unplaced (0 x 0, or missing). These reads run Compose's own test layout pass on
 * every window first, as the Compose test rule does while it waits.
 */
private fun roots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lays out every window's compose content (what a frame's draw would do on a device). */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class, androidx.compose.ui.InternalComposeUiApi::class)
internal fun layOut() = windows().flatMap(::roots).forEach { it.measureAndLayoutForTest() }

/** Every window's root view, topmost first. */
private fun windows(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList().reversed()
}

private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

/** Waits, laying out each frame, until [tag] is on screen. */
internal fun AppDriver.awaitLaidOut(tag: String): SemanticsNode {
    await(tag) { layOut(); tagged(tag) != null }
    return tagged(tag)!!
}

/** Waits, laying out each frame, until [done] holds. */
internal fun AppDriver.settle(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) = await(what, timeoutMs) { layOut(); done() }

/** The texts shown inside the node tagged [tag] (a stat tile: its number and unit). */
internal fun AppDriver.textsUnder(tag: String): List<String> =
    awaitLaidOut(tag).withDescendants().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

private fun AppDriver.invokeClick(node: SemanticsNode) {
    val clickable = node.withDescendants().firstOrNull { SemanticsActions.OnClick in it.config }
        ?: generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
    clickable?.config?.get(SemanticsActions.OnClick)?.action?.let { it(); idle(); return }
    // A press handled by pointer input alone (release clicks) has no click action: touch its centre, as a finger does.
    val view = windows().flatMap(::roots).first { r -> r.semanticsOwner.getAllSemanticsNodes(false).any { it.id == node.id } }.view
    val at = node.boundsInWindow.center
    val down = android.os.SystemClock.uptimeMillis()
    view.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, at.x, at.y, 0))
    idle(30)
    view.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 30, android.view.MotionEvent.ACTION_UP, at.x, at.y, 0))
    idle()
}

/** Clicks the node tagged [tag] (its click action, the one inside it or the row holding it), else touches its centre. */
internal fun AppDriver.tap(tag: String) = invokeClick(awaitLaidOut(tag))

/** Clicks the clickable that holds [text]. */
internal fun AppDriver.tapText(text: String) {
    val match = { nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text == it.text } } }
    settle(text) { match() != null }
    invokeClick(match()!!)
}

/** Types [text] into the text field tagged [tag], or the one inside the tagged wrapper. */
internal fun AppDriver.typeInto(tag: String, text: String) {
    settle("text field $tag") { tagged(tag)?.withDescendants()?.any { SemanticsActions.SetText in it.config } == true }
    tagged(tag)!!.withDescendants().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
        .invoke(AnnotatedString(text))
    idle()
}
