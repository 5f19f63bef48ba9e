/*
 * Switches the combo widget between bottle and breast modes on a tap. It first checks for a bound
 * baby, widget access and the breast-timer lock, then reads the latest breast trace time. It then
 * stores the opposite of the resolved mode as an override, gives feedback and refreshes the
 * widget.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.feed.FeedTimer
import java.util.UUID
import kotlinx.coroutines.flow.first

class ToggleComboFeedAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val panel = loadBottlePanel(context, glanceId)
        val babyId = panel.binding ?: return
        if (!panel.canUseWidget) return
        if (comboBreastLocked(FeedTimer.state.value, babyId)) return
        // Only the first emission of the flow is used, and a missing entity leaves lastBreastTime
        // null.
        val lastBreastTime = TraceRepository(context)
            .observeLatestBreastEntity(UUID.fromString(babyId))
            .first()
            ?.time

        updateAppWidgetState(context, glanceId) { preferences ->
            // The breast timer may have started while the trace was loading.
            if (!comboBreastLocked(FeedTimer.state.value, babyId)) {
                val currentMode = resolveComboFeedMode(
                    comboFeedOverride(preferences),
                    false,
                    panel.lastTimeMs,
                    lastBreastTime,
                )

                // The mode is stored by name and flips, so a resolved BOTTLE becomes BREAST and
                // anything else becomes BOTTLE.
                preferences[comboFeedOverrideKey] =
                    (if (currentMode == ComboFeedMode.BOTTLE) ComboFeedMode.BREAST else ComboFeedMode.BOTTLE).name
                // Pending "bottle" state is cleared together with the mode change.
                preferences.clearPending("bottle")
            }
        }
        WidgetFeedback.tick(context)
        refreshWidget(context, glanceId, ComboWidget())
    }
}
