/*
 * Broadcast receiver that links the system's widget events to a DiaperWidget instance.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class DiaperWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DiaperWidget()
}
