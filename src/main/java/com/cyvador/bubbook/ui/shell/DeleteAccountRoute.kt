/*
 * Shows the account deletion page as a navigation destination. It uses the same PageFrame wrapper
 * keyed by entry id, offset by statusTop, and its only navigation is a back pop.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.settings.DeleteAccountScreen

/** 注销账号页（二级）：返回时 pop 当前页。 */
internal class DeleteAccountRoute(
    val statusTop: Dp,
    val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PageFrame(key = entry.id, modifier = Modifier.padding(top = statusTop)) {
            // remember keyed on navController keeps one back lambda across recompositions and
            // rebuilds it only when the controller instance changes.
            DeleteAccountScreen(onBack = remember(navController) { { navController.popBackStack() } })
        }
    }
}
