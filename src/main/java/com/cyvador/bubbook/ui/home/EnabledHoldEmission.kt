/*
 * Builds the per-baby enabled record types stream by merging stored preferences with the baby's
 * active custom types, then tagging each merged list with the baby id string.
 */
package com.cyvador.bubbook.ui.home

import android.app.Application
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.RecordTypePrefs
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Per-baby enabled-types flow.
 *
 * Takes (babyId, babyIdStr) pair. When the first is null/blank or the second is null,
 * emits an empty hold keyed by null. Otherwise, collects the custom-types list and merges
 * it with the DataStore preference for this baby, emitting an [EnabledHold] that captures
 * the babyIdStr.
 */
internal suspend fun FlowCollector<EnabledHold>.emitEnabledHolds(
    viewModel: HomeViewModel,
    application: Application,
    pair: Pair<String?, String?>,
) {
    val (babyId, babyIdStr) = pair
    // A whitespace-only babyId counts as missing, as does a null babyIdStr; babyIdStr must also
    // parse as a UUID.
    if (babyId != null && !babyId.isBlank() && babyIdStr != null) {
        val flow =
            RecordTypePrefs.mergedEnabledFlow(
                application,
                babyId,
                babyIdStr,
                viewModel.customRepo.observeActiveByBaby(UUID.fromString(babyIdStr)).asCustomTypesFlow(),
            )
        // Holds carry babyIdStr, not babyId.
        emitAll(EnabledTypesMapFlow(flow, babyIdStr))
    } else {
        // Emits a single empty hold with a null id, then completes.
        emitAll(flowOf(EnabledHold(null, emptyList())))
    }
}

/** Active custom types as the preference keys the enabled list holds: their id strings. */
internal fun Flow<List<CustomRecordTypeEntity>>.asCustomTypesFlow(): Flow<List<String>> =
    map { types -> types.map { it.id.toString() } }
