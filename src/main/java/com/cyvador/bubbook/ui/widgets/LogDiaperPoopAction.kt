/*
 * Glance action callback that passes the widget's GlanceId to handleWidgetLog with kind "diaper"
 * and subtype "poop".
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class LogDiaperPoopAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        handleWidgetLog(context, glanceId, "diaper", "poop")
    }
}
