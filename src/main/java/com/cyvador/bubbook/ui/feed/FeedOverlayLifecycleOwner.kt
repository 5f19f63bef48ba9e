/*
 * Acts as lifecycle, ViewModel-store and saved-state owner for a Compose view hosted outside an
 * Activity. attach must run once before the view is shown, and it drives the lifecycle up to
 * RESUMED. destroy moves the lifecycle to DESTROYED and clears every ViewModel in the store.
 */
package com.cyvador.bubbook.ui.feed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * 给 [FeedOverlayService] 里的 ComposeView 提供 [LifecycleOwner] / [ViewModelStoreOwner] /
 * [SavedStateRegistryOwner]。Service 无生命周期归宿，这里自持 CREATED→RESUMED 到 DESTROYED。
 */
internal class FeedOverlayLifecycleOwner : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    private val _viewModelStore = ViewModelStore()

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore get() = _viewModelStore
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    fun attach() {
        // performAttach requires the lifecycle still to be INITIALIZED, so both saved-state calls
        // come before ON_CREATE.
        savedStateController.performAttach()
        // A null bundle restores nothing, so each attach starts with empty saved state.
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    fun destroy() {
        // Jumping straight from RESUMED to DESTROYED still delivers ON_PAUSE and ON_STOP to
        // observers, because LifecycleRegistry steps through each state.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        _viewModelStore.clear()
    }
}
