/*
 * Widget helpers: unbindDeleted maps a Glance id to its app-widget id and drops that binding, and
 * glanceIdRetryDelayMs computes retry delays.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager

import com.cyvador.bubbook.data.datastore.WidgetBindings

/**
 * 按 glanceId 找到系统 appWidgetId，移除对应的小组件绑定。
 */
suspend fun unbindDeleted(context: Context, glanceId: GlanceId) {
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
    WidgetBindings.remove(context, appWidgetId)
}

/**
 * 返回第 [attempt] 次重试的退避毫秒（线性递增 80ms）；最多 5 次，用尽返回 null。
 */
fun glanceIdRetryDelayMs(attempt: Int): Long? =
    if (attempt in 0 until 5) (attempt + 1) * 80L else null
