package com.cyvador.bubbook.data.reminders

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.cyvador.bubbook.MyBabysitterApp
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.sync.SyncEngine
import java.time.LocalDate
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

internal fun app(): Application = ApplicationProvider.getApplicationContext()

/** Seeds a baby of the current local user (the signed-out local account) and makes it the current one. */
internal suspend fun seedLocalBaby(context: Context = app(), name: String = "Mia"): BabyEntity {
    val userId = currentLocalUserId(context)
    val baby = BabyEntity(
        id = UUID.randomUUID(), ownerUserId = userId, nickName = name,
        birthday = LocalDate.now().minusMonths(3).toString(), gender = 2, avatarPath = "", themeColor = "#E07A5F",
        dueDate = null, prematureCorrection = false, isDefault = true,
    )
    BabyDatabase.getDatabase(context).babyDao().insert(baby)
    BabyDataStore.setCurrentBabyId(context, userId, baby.id.toString())
    return baby
}

/** Lets exact alarms be armed (the scheduler skips them otherwise). */
internal fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

internal fun alarms(context: Context = app()) =
    shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

/** The broadcast the scheduler armed for [action] (what AlarmManager would send), or null. */
internal fun armedIntent(action: String, context: Context = app()): Intent? =
    alarms(context).mapNotNull { it.operation?.let { pi -> shadowOf(pi).savedIntent } }.firstOrNull { it.action == action }

/** Fires the alarm armed for [action] as AlarmManager does: it sends the scheduler's PendingIntent. */
internal fun fireAlarm(action: String, context: Context = app()) {
    alarms(context).mapNotNull { it.operation }.first { shadowOf(it).savedIntent.action == action }.send()
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun notifications(context: Context = app()): List<StatusBarNotification> =
    context.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()

/** Idles the main looper until [done] holds (the app's work runs on IO threads), or fails after [timeoutMs]. */
internal fun awaitTrue(timeoutMs: Long = 10_000, what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Drops the process-wide singletons that hold the previous test's application. */
internal fun resetAppSingletons(context: Context = app()) {
    MyBabysitterApp.resetForTest()
    ReminderScheduler.resetForTest()
    ChecklistScheduler.resetForTest()
    SyncEngine.resetForTest()
    BabyDatabase.wipeLocal(context)
    forgetDataStores()
    // The default view-model factory keeps the first Application it was given; the next test's view models would read
    // that test's files.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/**
 * Each `by preferencesDataStore` keeps the first Application's DataStore for the whole process; Robolectric gives each
 * test a new Application whose files directory replaces the last one. Dropping the kept instances lets the next test's
 * app open its own files, as a fresh process would.
 */
internal fun forgetDataStores() {
    val loader = MyBabysitterApp::class.java.classLoader!!
    val root = java.io.File(loader.getResource("com/cyvador/bubbook/MyBabysitterApp.class")!!.toURI()).parentFile.parentFile.parentFile.parentFile
    // Top-level `by` properties live in the file classes (…Kt).
    root.walk().filter { it.name.endsWith("Kt.class") && '$' !in it.name }.forEach { file ->
        val type = Class.forName(file.relativeTo(root).path.removeSuffix(".class").replace('/', '.'), false, loader)
        type.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.name.endsWith("\$delegate") }.forEach { field ->
            field.isAccessible = true
            val delegate = field.get(null) ?: return@forEach
            if (delegate.javaClass.simpleName == "PreferenceDataStoreSingletonDelegate") {
                delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            }
        }
    }
    // The dropped stores stay registered as open; a late write of the last test would then refuse to open its file again.
    @Suppress("UNCHECKED_CAST")
    val open = Class.forName("androidx.datastore.core.okio.OkioStorage").getDeclaredField("activeFiles")
        .apply { isAccessible = true }.get(null) as MutableSet<String>
    synchronized(open) { open.clear() }
}

internal fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitTag(tag: String, timeoutMs: Long = 15_000) {
    try {
        waitUntil(timeoutMs) { onAllNodesWithTag(tag, true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // What was on screen instead.
        runCatching { onAllNodes(androidx.compose.ui.test.isRoot(), true).fetchSemanticsNodes().indices.forEach { println(onAllNodes(androidx.compose.ui.test.isRoot(), true)[it].printToString(Int.MAX_VALUE)) } }
        throw e
    }
}

/** Waits for the node tagged [tag] and clicks it. */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.tap(tag: String) {
    awaitTag(tag)
    val node = onAllNodesWithTag(tag, true)[0]
    runCatching { node.performScrollTo() } // inside a scrolling column: bring it into the window first
    node.performClick()
}

internal fun android.app.Activity.tagsOnScreen(): List<String> {
    fun roots(v: android.view.View): List<androidx.compose.ui.platform.ViewRootForTest> = when (v) {
        is androidx.compose.ui.platform.ViewRootForTest -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    val key = androidx.compose.ui.semantics.SemanticsProperties.TestTag
    return roots(window.decorView).flatMap { r -> r.semanticsOwner.getAllSemanticsNodes(false).filter { key in it.config }.map { it.config[key] } }
}

/** True while [tag] is on screen in this activity's compose views (read from their semantics, without a test rule). */
internal fun android.app.Activity.showsTag(tag: String): Boolean {
    fun roots(v: android.view.View): List<androidx.compose.ui.platform.ViewRootForTest> = when (v) {
        is androidx.compose.ui.platform.ViewRootForTest -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    return roots(window.decorView).any { root ->
        root.semanticsOwner.getAllSemanticsNodes(false).any {
            val key = androidx.compose.ui.semantics.SemanticsProperties.TestTag
            key in it.config && it.config[key] == tag
        }
    }
}

/** Launches MainActivity with [intent] (a notification's tap) and waits, frame by frame, for [tag]. */
internal fun launchAndAwaitTag(intent: Intent, tag: String) {
    androidx.test.core.app.ActivityScenario.launch<com.cyvador.bubbook.MainActivity>(intent).use { scenario ->
        var shown = false
        val end = System.currentTimeMillis() + 20_000
        while (!shown) {
            if (System.currentTimeMillis() >= end) {
                scenario.onActivity { a -> println("tags on screen: " + a.tagsOnScreen()) }
                error("timed out waiting for $tag")
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            scenario.onActivity { shown = it.showsTag(tag) }
            Thread.sleep(10)
        }
    }
}

/** On a device androidx.startup initialises WorkManager (sync and Glance enqueue work there); Robolectric runs no such provider. */
internal fun startWorkManager(context: Context = app()) = WorkManager.initialize(context, Configuration.Builder().build())

/** Cancels the work and drops WorkManager's static instance, so the next test's Application can initialise it again. */
internal fun stopWorkManager(context: Context = app()) {
    WorkManager.getInstance(context).cancelAllWork()
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

