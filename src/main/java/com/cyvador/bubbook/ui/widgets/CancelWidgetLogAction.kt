/*
 * Handles a widget tap that discards a pending log. It clears the stored entry of that type in the
 * widget's Glance state, then gives feedback and redraws.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState

/** Clears the pending log of this type only when its id matches the one passed with the action. */
class CancelWidgetLogAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // checkNotNull throws IllegalStateException if the action was built without this
        // parameter.
        val type = checkNotNull(parameters[widgetLogType])
        val pendingId = checkNotNull(parameters[widgetPendingId])
        updateAppWidgetState(context, glanceId) { prefs ->
            val pending = readWidgetPending(prefs, type)
            // A tap carrying an older id leaves a newer pending entry in place.
            if (pending?.id == pendingId) prefs.clearPending(type)
        }
        WidgetFeedback.tick(context)
        refreshWidget(context, glanceId, callbackWidget(context, glanceId) ?: return)
    }
}
