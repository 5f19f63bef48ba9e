/*
 * Connects Android's app-widget broadcasts to a single BottleWidget instance that Glance renders.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** 瓶奶 widget 的安卓入口 receiver。 */
class BottleWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = BottleWidget()
}
