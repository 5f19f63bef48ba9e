/*
 * Lets a DisposableEffect return this object so that its observer is removed from the owner's
 * lifecycle when the effect leaves composition or restarts.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 可 dispose 的 DisposableEffectResult 实现：在 dispose 时从 lifecycleOwner 移除 observer。
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
