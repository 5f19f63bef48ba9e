/*
 * Changes one metric's reference range for a given baby by handing a transform function to
 * StatsReferenceStore.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.StatsReferenceMetric
import com.cyvador.bubbook.data.datastore.StatsReferenceStore

internal suspend fun applyStatsRange(
    context: Context,
    currentBaby: BabyEntity,
    metric: StatsReferenceMetric,
    range: (IntRange?) -> IntRange?
) {
    // Only the baby's id reaches the store; range maps an IntRange to a new one, such as {
    // it.first..it.last + 5 }.
    StatsReferenceStore.updateRange(context, currentBaby.id, metric, range)
}
