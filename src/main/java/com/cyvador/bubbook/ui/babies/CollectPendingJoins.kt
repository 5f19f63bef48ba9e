/*
 * Collects JoinLaunch.pending and passes each signal to a PendingJoinCollector that writes into
 * the given join-form states. The call suspends and returns only if that flow completes.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.data.sync.JoinLaunch
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun collectPendingJoins(
    appliedCode: MutableState<String?>,
    code: MutableState<String>,
    error: MutableState<String?>,
    submittedBabyName: MutableState<String?>,
    submission: MutableState<Job?>,
    loading: MutableState<Boolean>,
) {
    // Nulls are dropped, so only real signals reach the collector, which then consumes the code
    // itself.
    JoinLaunch.pending
        .filterNotNull()
        .collect(
            PendingJoinCollector(
                appliedCode = appliedCode,
                code = code,
                error = error,
                submittedBabyName = submittedBabyName,
                submission = submission,
                loading = loading,
            ),
        )
}
