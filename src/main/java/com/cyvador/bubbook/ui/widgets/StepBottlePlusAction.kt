/*
 * Glance action for the bottle widget's plus button; calls stepBottleWidget with a step of +10,
 * mirroring StepBottleMinusAction.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class StepBottlePlusAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        stepBottleWidget(context, glanceId, 10)
}
