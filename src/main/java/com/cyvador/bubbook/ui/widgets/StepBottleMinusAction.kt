/*
 * Glance action for the bottle widget's minus button; calls stepBottleWidget with a step of -10,
 * mirroring StepBottlePlusAction.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class StepBottleMinusAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        stepBottleWidget(context, glanceId, -10)
}
