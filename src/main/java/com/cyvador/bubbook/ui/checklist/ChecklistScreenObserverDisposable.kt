/*
 * Cleanup result for a DisposableEffect, which pairs a lifecycle owner with its observer.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ChecklistScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change, so the observer stops
        // getting events once the screen no longer needs them.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
