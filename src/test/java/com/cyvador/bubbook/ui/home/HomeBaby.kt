package com.cyvador.bubbook.ui.home

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

internal val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** A baby added through the app's BabyRepository (local account) and shown by the running home screen. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.babyOnHome(name: String = "Mia"): BabyEntity {
    val baby = BabyEntity(
        id = UUID.randomUUID(), ownerUserId = "", nickName = name, birthday = "2025-01-02", gender = 2,
        avatarPath = "", themeColor = "#FF8A80", dueDate = null, prematureCorrection = false, isDefault = true,
    )
    val repo = BabyRepository(appContext)
    val saved = runBlocking { repo.save(baby, isNew = true); repo.getBabyById(baby.id)!! }
    waitUntilAtLeastOneExists(hasText(name, substring = true), 10_000)
    return saved
}

/** Waits until [check] (a quick local read) holds. */
internal fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, check: suspend () -> Boolean) =
    waitUntil(timeoutMs) { runBlocking { check() } }

/** Clicks the node tagged [tag] once it exists (unmerged tree; dialogs included). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.tap(tag: String) {
    try {
        waitUntilAtLeastOneExists(hasTestTag(tag), 5_000)
    } catch (e: Throwable) {
        println(onRoot(useUnmergedTree = true).printToString())
        throw e
    }
    onNodeWithTag(tag, useUnmergedTree = true).performClick()
    waitForIdle()
}

/** Opens the built-in record form of [type] from home's quick dock (breast, bottle, diaper, sleep). */
internal fun ComposeTestRule.openFormFromHome(type: String) = tap("action_dock_$type")

/** Waits until the baby has a live (not trashed) record of [type]; returns the newest. */
internal fun ComposeTestRule.awaitTrace(baby: BabyEntity, type: String): TraceEntity {
    var found: TraceEntity? = null
    waitFor {
        found = TraceRepository(appContext).observeByType(baby.id, type).first().firstOrNull { it.trashedAt == null }
        found != null
    }
    return found!!
}
