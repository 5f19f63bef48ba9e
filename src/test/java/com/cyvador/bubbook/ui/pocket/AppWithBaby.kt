package com.cyvador.bubbook.ui.pocket

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.inventory.FormulaExpiryScheduler
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.soothe.SoothePlayer
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** The app under test (MyBabysitterApp). */
internal val app: Context get() = ApplicationProvider.getApplicationContext()

/** The room database the app itself opens. */
internal val db: BabyDatabase get() = BabyDatabase.getDatabase(app)

/** Saves a default baby for the local user through BabyRepository, as the baby form does. */
internal fun addBaby(): BabyEntity = runBlocking {
    val baby = BabyEntity(UUID.randomUUID(), currentLocalUserId(app), "Mia", "2025-01-02", 2, "", "#E07A5F", null, false, true)
    BabyRepository(app).save(baby, isNew = true)
    baby
}

/** Closes the app (an AppDriver or a scenario) and drops the process-wide singletons the next test would otherwise inherit. */
internal fun leaveApp(app: AutoCloseable?) {
    app?.close()
    SoothePlayer.resetForTest()
    FormulaExpiryScheduler.resetForTest()
    resetAppSingletons()
}

/** Every compose window's root (the activity, dialogs, sheets). */
private fun composeRoots(): List<ViewRootForTest> {
    fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).flatMap(::roots)
}

/** Lays out every compose window as the compose test rule does between frames: lazy lists compose their items only then. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal fun AppDriver.settle() {
    composeRoots().forEach { it.measureAndLayoutForTest() }
    idle()
}

/** Waits, laying out each frame, for the node tagged [tag]. */
internal fun AppDriver.show(tag: String): SemanticsNode {
    await(tag) { settle(); tagged(tag) != null }
    return tagged(tag)!!
}

/** Waits, laying out each frame, for [text] on screen. */
internal fun AppDriver.showText(text: String) = await(text) { settle(); texts().any { text in it } }

/** Clicks [tag], or the nearest clickable node that holds it (a row whose click sits on its swipe container). */
internal fun AppDriver.tap(tag: String) {
    val node = show(tag)
    generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Waits, frame by frame, until [read] returns non-null and gives it back. */
internal fun <T : Any> AppDriver.awaitValue(what: String = "a stored value", read: suspend () -> T?): T {
    var value: T? = null
    await(what) { settle(); value = runBlocking { read() }; value != null }
    return value!!
}

/** Types [text] into the field tagged [tag] (the tag may sit on the field's frame, above the text field). */
internal fun AppDriver.enter(tag: String, text: String) {
    fun withSetText(node: SemanticsNode): SemanticsNode? =
        if (SemanticsActions.SetText in node.config) node else node.children.firstNotNullOfOrNull(::withSetText)
    withSetText(show(tag))!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle()
}

/** Clicks the clickable node that holds the exact text [text] (the add sheet's type cells carry no tag). */
internal fun AppDriver.tapText(text: String) {
    fun find() = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    await(text) { settle(); find() != null }
    generateSequence(find()!!) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
