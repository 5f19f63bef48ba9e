/*
 * Captures a context, a baby and a flag. Invoking it suspends while StatsReferenceStore saves the
 * flag under baby.id.
 */
package com.cyvador.bubbook.ui.stats

import android.content.Context
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.StatsReferenceStore
import kotlinx.coroutines.CoroutineScope

internal class StatsReferenceEnabledUpdate(
    val context: Context,
    val baby: BabyEntity,
    val enabled: Boolean,
)

/**
 * Only baby.id reaches the store, so no other baby field affects the write.
 */
internal suspend operator fun StatsReferenceEnabledUpdate.invoke(scope: CoroutineScope) {
    StatsReferenceStore.setEnabled(context, baby.id, enabled)
}
