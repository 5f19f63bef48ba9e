/*
 * Glance action that toggles the right side through toggleBreast for the tapped widget;
 * ToggleBreastLeftAction differs only in passing FeedSide.LEFT.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.cyvador.bubbook.ui.record.FeedSide

class ToggleBreastRightAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        toggleBreast(context, glanceId, FeedSide.RIGHT)
}
