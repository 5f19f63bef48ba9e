/*
 * Cleanup half of an effect that registered the listener on navController; dispose removes exactly
 * that listener, so destination changes stop reaching it once the effect leaves composition.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/**
 * DisposableEffectResult：dispose 时调用 removeOnDestinationChangedListener 移除 NavController 监听器。
 */
class NavListenerDisposable(
    private val navController: NavHostController,
    private val listener: NavController.OnDestinationChangedListener,
) : DisposableEffectResult {
    override fun dispose() {
        navController.removeOnDestinationChangedListener(listener)
    }
}
