/*
 * Turns reference stats on or off for one baby, keyed by its UUID, through StatsReferenceStore.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import com.cyvador.bubbook.data.datastore.StatsReferenceStore
import java.util.UUID

internal suspend fun applyBabyStatsEnabled(context: Context, babyId: UUID, enabled: Boolean) {
    StatsReferenceStore.setEnabled(context, babyId, enabled)
}
