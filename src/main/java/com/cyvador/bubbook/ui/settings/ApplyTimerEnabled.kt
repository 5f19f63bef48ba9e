/*
 * Saves the live timer enabled flag, then calls LiveTimerLauncher.ensure with the same context.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher

internal suspend fun applyTimerEnabled(context: Context, next: Boolean) {
    LiveTimerStore.setEnabled(context, next)
    // Runs only after setEnabled returns, because this function suspends on that write first.
    LiveTimerLauncher.ensure(context)
}
