/*
 * Bundles a baby, a metric and a range transform. Invoking it asks StatsReferenceStore to update
 * that metric's stored range for baby.id.
 */
package com.cyvador.bubbook.ui.stats

import android.content.Context
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.StatsReferenceMetric
import com.cyvador.bubbook.data.datastore.StatsReferenceStore
import kotlinx.coroutines.CoroutineScope

/**
 * range is a function from IntRange to IntRange. It is handed to the store as is and is not
 * applied here.
 */
internal class StatsReferenceRangeUpdate(
    val context: Context,
    val baby: BabyEntity,
    val metric: StatsReferenceMetric,
    val range: (IntRange?) -> IntRange?,
)

internal suspend operator fun StatsReferenceRangeUpdate.invoke(scope: CoroutineScope) {
    StatsReferenceStore.updateRange(context, baby.id, metric, range)
}
