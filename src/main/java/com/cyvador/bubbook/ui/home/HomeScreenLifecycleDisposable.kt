/*
 * The disposal handle for a DisposableEffect: when the effect leaves composition or restarts, it
 * unregisters the stored observer from the stored owner's lifecycle.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

private class HomeScreenLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer as LifecycleObserver)
    }
}
