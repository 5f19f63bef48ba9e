/*
 * Refreshes the sleep home-screen widget through WidgetRefresh.sleep, the same call
 * sleepWidgetRefresh makes.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context

import com.cyvador.bubbook.ui.widgets.WidgetRefresh

private suspend fun sleepWidgetRefreshOnStart(context: Context) =
    WidgetRefresh.sleep(context)
