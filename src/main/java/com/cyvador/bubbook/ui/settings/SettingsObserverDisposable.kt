/*
 * Wraps a lifecycle observer so that disposing a Compose effect removes the observer from its
 * owner's lifecycle.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class SettingsObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change; removal needs the
     * same observer instance that was added.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
