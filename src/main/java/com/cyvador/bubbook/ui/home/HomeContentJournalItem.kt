/*
 * Renders one timeline entry as a HomeJournalRow with a placement animation and at most one
 * write-in entrance. The entry matching freshTraceId gets a 250 ms delay and a 450 ms duration.
 * Otherwise, when entrance is set, the delay comes from journalWriteDelayMillis over the entry's
 * whole-list index and the duration is 280 ms.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.cyvador.bubbook.ui.components.sketch.writeIn
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

/** 时间线中的单条记录行，带入场与位移动画。 */
internal class HomeContentJournalItem(
    private val items: List<TimelineEntry>,
    private val freshTraceId: String,
    private val base: Int,
    private val entrance: Boolean,
    private val intoJournal: Boolean,
    private val actions: HomeActions,
    private val swipeEpoch: Int,
    private val showRecorder: Boolean,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // An empty freshTraceId never matches any row, and ids are compared as strings.
        val fresh = freshTraceId.isNotEmpty() && entry.id.toString() == freshTraceId
        // 在整个列表中的序号，用于计算入场延迟。
        val entryIndex = base + i
        // 减弱动效时不做位移动画。
        val motion = LocalReducedMotion.current
        val mover: Modifier = with(scope) {
            // Fade-in and fade-out stay off, so only reordering moves are animated, over 360 ms.
            Modifier.animateItem(
                fadeInSpec = null,
                placementSpec = if (motion) null else tween(durationMillis = 360, easing = AppMotion.slapEasing),
                fadeOutSpec = null,
            )
        }
        // fresh takes priority over the entrance flag. this.entrance reads the constructor field
        // that the local of the same name shadows.
        val entrance: Modifier = when {
            fresh -> Modifier.writeIn(250, 450)
            this.entrance -> Modifier.writeIn(journalWriteDelayMillis(entryIndex, intoJournal), 280)
            else -> Modifier
        }
        HomeJournalRow(
            entry = entry,
            onSwipeAction = { actions.onSwipeAction(entry) },
            onClick = { actions.onEditTrace(entry.typeKey, entry.id) },
            swipeEpoch = swipeEpoch,
            fresh = fresh,
            showRecorder = showRecorder,
            modifier = mover.then(entrance),
        )
    }
}
