/*
 * A DisposableEffect returns this so that leaving composition detaches the given observer from its
 * owner's lifecycle.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class StatsScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * This must be the same observer instance that was added, or nothing is removed.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
