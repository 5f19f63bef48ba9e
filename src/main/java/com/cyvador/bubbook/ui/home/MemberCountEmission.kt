/*
 * Supplies the member count for the selected baby as a live repository stream, or a single 0 when
 * no baby is selected.
 */
package com.cyvador.bubbook.ui.home

import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Member/viewer count sub-flow helper. Emits 0 when no baby is selected. */
internal suspend fun FlowCollector<Int>.emitMemberCount(viewModel: HomeViewModel, currentBabyUuid: UUID?) {
    val flow =
        if (currentBabyUuid == null) {
            // Emits once, then completes.
            flowOf(0)
        } else {
            viewModel.babyRepo.observeMemberCount(currentBabyUuid)
        }
    emitAll(flow)
}
