/*
 * Connects the system's app-widget broadcasts to a BreastWidget instance.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** 哺乳独立长条小部件的接收器。 */
class BreastWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = BreastWidget()
}
