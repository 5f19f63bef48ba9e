/*
 * Stores the start of the stats day, built from an hour and minute.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import com.cyvador.bubbook.data.datastore.StatsDayStore
import com.cyvador.bubbook.ui.statsDayStartFromClock

internal suspend fun applyStatsDayStart(context: Context, hour: Int, minute: Int) {
    // Clock time becomes minutes after midnight before conversion; for example, 6:30 gives 6 * 60
    // + 30 = 390.
    StatsDayStore.set(context, statsDayStartFromClock(hour * 60 + minute))
}
