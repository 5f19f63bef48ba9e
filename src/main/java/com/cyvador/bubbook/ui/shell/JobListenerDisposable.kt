/*
 * Cleanup result for an effect that both launched a coroutine and registered a destination
 * listener.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * 同时持有 Job 引用与 NavController 监听器的 DisposableEffectResult：
 * dispose 时先 cancel(job)，再 removeOnDestinationChangedListener。
 */
class JobListenerDisposable(
    private val jobRef: Ref.ObjectRef<Job?>,
    private val navController: NavHostController,
    private val listener: NavController.OnDestinationChangedListener,
) : DisposableEffectResult {
    /**
     * The job is read through the ref at dispose time, so whichever job was stored last is
     * cancelled; a null element skips cancelling.
     */
    override fun dispose() {
        jobRef.element?.cancel()
        navController.removeOnDestinationChangedListener(listener)
    }
}
