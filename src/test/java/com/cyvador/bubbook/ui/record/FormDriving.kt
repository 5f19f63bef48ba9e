package com.cyvador.bubbook.ui.record

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.cyvador.bubbook.ui.AppDriver

/*
 * AppDriver lets frames pass on the main looper, but Robolectric draws nothing, and Compose runs a relayout that keeps
 * the window's size (a new page, a lazy list's items) from dispatchDraw. Without it a page opened after launch stays
 * unmeasured: no nodes. These helpers run that layout pass on every compose window before each look.
 */

private fun composeRoots(): List<ViewRootForTest> {
    fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
    return views.flatMap(::roots)
}

/** One frame: the layout pass a draw would run, then 50 ms on the main looper. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class, androidx.compose.ui.InternalComposeUiApi::class)
internal fun AppDriver.frame() {
    composeRoots().forEach { it.measureAndLayoutForTest() }
    idle()
}

internal fun AppDriver.settle(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    frame()
    while (!done()) {
        check(System.currentTimeMillis() < end) {
            "timed out waiting for $what; on screen: ${texts()} ${nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }}"
        }
        frame()
        Thread.sleep(10)
    }
}

internal fun AppDriver.tap(tag: String) {
    settle(tag) { tagged(tag) != null }
    tagged(tag)!!.config[SemanticsActions.OnClick].action!!.invoke()
    frame()
}

internal fun AppDriver.enter(tag: String, text: String) {
    settle(tag) { tagged(tag)?.config?.getOrNull(SemanticsActions.SetText) != null }
    tagged(tag)!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    frame()
}

/** Taps a live timer's start until the timer runs: a tap before the form has bound its timer session is refused. */
internal fun AppDriver.startTimer(tag: String, running: () -> Boolean) = settle("$tag to start its timer") {
    running() || run { tap(tag); running() }
}
