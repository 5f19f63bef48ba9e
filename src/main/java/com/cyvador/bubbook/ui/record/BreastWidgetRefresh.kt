package com.cyvador.bubbook.ui.record

import android.content.Context

import com.cyvador.bubbook.ui.widgets.WidgetRefresh

/** 刷新喂奶桌面小组件 (breast)。 */
private suspend fun breastWidgetRefresh(context: Context) =
    WidgetRefresh.breast(context)
