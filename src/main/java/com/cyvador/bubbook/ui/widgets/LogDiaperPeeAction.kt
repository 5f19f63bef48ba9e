/*
 * Glance action callback that passes the widget's GlanceId to handleWidgetLog with kind "diaper"
 * and subtype "pee".
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class LogDiaperPeeAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        handleWidgetLog(context, glanceId, "diaper", "pee")
    }
}
