/*
 * Connects the system's app-widget broadcasts to a ComboWidget instance.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** 组合小部件的接收器。 */
class ComboWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ComboWidget()
}
