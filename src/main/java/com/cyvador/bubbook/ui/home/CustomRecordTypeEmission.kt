/*
 * Streams the active custom record types for the selected baby, falling back to one empty list
 * when no id is set.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Custom record-type sub-flow helper. Returns empty list when [babyId] is null/blank. */
internal suspend fun FlowCollector<List<CustomRecordTypeEntity>>.emitCustomRecords(
    viewModel: HomeViewModel,
    babyId: String?,
) {
    val flow =
        if (babyId.isNullOrBlank()) {
            flowOf(emptyList())
        } else {
            // A non-blank id that is not a valid UUID makes fromString throw.
            viewModel.customRepo.observeActiveByBaby(UUID.fromString(babyId))
        }
    emitAll(flow)
}
