/*
 * Saves the chosen appearance mode and then refreshes whatever depends on it, suspending until
 * each step finishes in order.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context

import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.AppearanceScheduler
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.ui.widgets.WidgetRefresh

// Persist an appearance mode, then resync the appearance scheduler and
// redraw all widgets.
suspend fun setAppearanceAndRefresh(context: Context, mode: AppearanceMode) {
    // The mode is saved first so that the scheduler sync and the widget redraw only run after the
    // new value is stored.
    AppearanceStore.setMode(context, mode)
    AppearanceScheduler.syncNow(context)
    WidgetRefresh.all(context)
}
