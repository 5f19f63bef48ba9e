/*
 * Saves the day and night start values, then re-syncs the appearance schedule and refreshes all
 * widgets, in that order.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import com.cyvador.bubbook.data.datastore.AppearanceScheduler
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.ui.widgets.WidgetRefresh

internal suspend fun applyAppearanceWindow(context: Context, dayStart: Int, nightStart: Int) {
    AppearanceStore.setWindow(context, dayStart, nightStart)
    // Both follow-up calls run only after setWindow returns, so they come after the new window is
    // written.
    AppearanceScheduler.syncNow(context)
    WidgetRefresh.all(context)
}
