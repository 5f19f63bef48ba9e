package com.cyvador.bubbook.ui.record

import android.content.Context

import com.cyvador.bubbook.ui.widgets.WidgetRefresh

/** 刷新睡眠桌面小组件 (sleep)。 */
private suspend fun sleepWidgetRefresh(context: Context) =
    WidgetRefresh.sleep(context)
