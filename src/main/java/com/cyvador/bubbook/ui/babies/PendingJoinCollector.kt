/*
 * Reacts to pending-join signals by taking the queued join code from JoinLaunch and loading it
 * into the join form. It also clears the error and the submitted name, cancels any running
 * submission and stops loading.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.data.sync.JoinLaunch
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class PendingJoinCollector(
    private val appliedCode: MutableState<String?>,
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val submittedBabyName: MutableState<String?>,
    private val submission: MutableState<Job?>,
    private val loading: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The emission only signals; the code itself is taken from JoinLaunch.
        val joinCode = JoinLaunch.consume() ?: return
        // Skips a code that is already applied, so repeated signals for the same code don't cancel
        // an in-flight submission or wipe its state.
        if (joinCode == appliedCode.value) return
        appliedCode.value = joinCode
        code.value = joinCode
        error.value = null
        submittedBabyName.value = null
        submission.value?.cancel()
        loading.value = false
    }
}
