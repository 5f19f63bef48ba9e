/*
 * Handles a widget tap that confirms a pending log. Both the type and the pending id must be
 * present, or checkNotNull throws, and the rest is handed to handleWidgetLog.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Confirms the pending log identified by the action parameters. */
class ConfirmWidgetLogAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val type = checkNotNull(parameters[widgetLogType])
        val pendingId = checkNotNull(parameters[widgetPendingId])
        handleWidgetLog(context, glanceId, type, confirmationId = pendingId)
    }
}
