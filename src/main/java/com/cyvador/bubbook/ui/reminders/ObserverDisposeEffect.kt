/*
 * Turns removal of a lifecycle observer into a Compose disposable result, so observer is detached
 * from lifecycleOwner when the effect is disposed.
 */
package com.cyvador.bubbook.ui.reminders

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 移除 lifecycle observer 的 disposable handle。 */
internal class ObserverDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
