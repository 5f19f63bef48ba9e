/*
 * Cleanup half of an effect that added the observer to this owner's lifecycle; disposing removes
 * that same instance, so events stop reaching it.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * DisposableEffectResult：dispose 时从 lifecycleOwner 的 lifecycle 上 removeObserver。
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
