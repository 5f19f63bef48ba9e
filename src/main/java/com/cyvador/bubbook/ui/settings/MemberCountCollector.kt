/*
 * On each emission of a name-to-count map, recounts the members of the current baby. It then
 * writes that count and the pending joins derived from the map into the UI state.
 */
package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.diagnostics.AppLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MemberCountCollector(
    private val model: SettingsViewModel,
) : FlowCollector<Map<String, Int>> {
    override suspend fun emit(value: Map<String, Int>) {
        val pending = value
        val count =
            model.currentBabyId?.let { id ->
                try {
                    model.babyRepo.countMembers(id)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the collecting coroutine stops instead of
                    // logging it as a failed refresh.
                    throw e
                } catch (e: Exception) {
                    AppLog.e("Settings", "刷新人数失败", e)
                    // Null here, or when there is no current baby, keeps the previous memberCount
                    // in the update below.
                    null
                }
            }
        model._uiState.update {
            it.copy(
                memberCount = count ?: it.memberCount,
                pendingJoinCount = model.pendingJoinsFor(pending),
            )
        }
    }
}
