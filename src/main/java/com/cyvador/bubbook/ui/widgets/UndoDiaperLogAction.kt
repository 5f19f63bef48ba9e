/*
 * Handles a diaper undo tap on the widget by handing it to the shared undo routine.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class UndoDiaperLogAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // The pending id is read from the action parameters and may be null.
        undoWidgetLog(context, glanceId, "diaper", parameters[widgetPendingId])
    }
}
