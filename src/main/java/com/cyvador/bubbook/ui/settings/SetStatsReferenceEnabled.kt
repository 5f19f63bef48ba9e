/*
 * Stores whether the stats reference is enabled for one baby, as a suspending write.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.StatsReferenceStore

// Per-baby toggle for the stats reference.
suspend fun setStatsReferenceEnabled(
    context: Context,
    currentBaby: BabyEntity,
    enabled: Boolean,
) {
    // Only the baby's id is taken from the entity, and it serves as the key for the stored flag.
    StatsReferenceStore.setEnabled(context, currentBaby.id, enabled)
}
