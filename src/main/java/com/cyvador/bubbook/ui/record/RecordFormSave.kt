/*
 * Completes a record form save: it stores the entity, clears or persists timers, refreshes
 * widgets, leaves day and trace hints on the previous back-stack entry, then shows a brief stamp
 * confirmation and pops the form. The hints are written before the delay, so they are in place
 * when the pop returns.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import java.time.ZoneId
import kotlinx.coroutines.delay

internal suspend fun saveRecordForm(
    viewModel: RecordFormViewModel,
    entity: TraceEntity,
    data: RecordData,
    isEdit: Boolean,
    bottle: BottleDraft,
    type: String,
    breastDetachedSave: Boolean,
    feedAtSave: FeedTimerState,
    sleepDetachedSave: Boolean,
    sleepAtSave: SleepTimerState,
    walkDetachedSave: Boolean,
    walkAtSave: WalkTimerState,
    context: Context,
    resolvedStart: Long,
    sortTime: Long,
    navController: NavHostController,
    reducedMotion: Boolean,
    resolvedEnd: Long,
    haptic: HapticFeedback,
    baseUpdatedAt: MutableLongState,
    stampHolding: MutableState<Boolean>,
    stampLabel: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // New records pass true with a base time of 0, while edits pass false with the update time the
    // form loaded.
    viewModel.save(
        entity,
        data,
        !isEdit,
        if (isEdit) baseUpdatedAt.longValue else 0L,
        bottle.pumpLocation,
    )
    // The pump location is remembered only for a pump record that adds to inventory and has no
    // loaded lot.
    if (type == "pump" && bottle.pumpAddInventory && bottle.loadedPumpLotId == null) {
        viewModel.rememberPumpLocation(bottle.pumpLocation)
    }
    // A detached save makes && skip clearSavedTimer, so that timer survives; types without timers
    // give false.
    val cleared = when (type) {
        "breast" -> !breastDetachedSave && viewModel.clearSavedTimer(feedAtSave)
        "sleep" -> !sleepDetachedSave && viewModel.clearSavedTimer(sleepAtSave)
        "walk" -> !walkDetachedSave && viewModel.clearSavedTimer(walkAtSave)
        else -> false
    }
    if (cleared) notifyTimerReset(context, type) else TimerSessions.persistCurrent()
    when (type) {
        "breast" -> WidgetRefresh.breast(context)
        "sleep" -> WidgetRefresh.sleep(context)
        "bottle" -> WidgetRefresh.bottle(context)
        "diaper" -> WidgetRefresh.diaper(context)
    }
    // Sleep and walk are filed under their start day, so a sleep from 23:30 to 06:00 lands on the
    // first day; other types use sortTime.
    val dayAnchor = if (type == "sleep" || type == "walk") resolvedStart else sortTime
    val savedDay = dayAnchor.toLocalDateTime(ZoneId.systemDefault()).toLocalDate().toEpochDay()
    // This is captured before the delay so that a navigation during the stamp animation can be
    // detected below.
    val homeEntry = navController.currentBackStackEntry?.id
    navController.previousBackStackEntry?.savedStateHandle?.apply {
        set("home_scroll_day", savedDay)
        set("home_fresh_trace", entity.id.toString())
        set("home_fresh_type", type)
    }
    stampHolding.value = true
    if (!reducedMotion) {
        stampLabel.value = formatHm(resolvedEnd)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        delay(500)
    }
    // Only pop if the form is still the current destination after the stamp animation.
    if (navController.currentBackStackEntry?.id != homeEntry) return
    // When the pop fails, the stamp and saving flags are reset so the form is usable again.
    if (!navController.popBackStack()) {
        stampHolding.value = false
        stampLabel.value = null
        saving.value = false
    }
}
