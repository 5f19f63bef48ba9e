/*
 * Shows the legal document page for one back stack entry. It reads the entry's doc argument into a
 * LegalDoc, then wraps LegalScreen in a PageFrame keyed by the entry id and padded below the
 * status bar. Back and document-switch actions go through the shared navController.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.legal.LegalDoc
import com.cyvador.bubbook.ui.legal.LegalScreen
import com.cyvador.bubbook.ui.navigation.Routes

/** 协议详情页：doc=privacy/terms，二选一切换直接 navigate（替换栈顶，避免堆积）。 */
internal class LegalRoute(
    val statusTop: Dp,
    val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or key gives null here, which falls to the else branch and
        // throws IllegalStateException instead of picking a default document.
        val docArg = entry.arguments?.getString("doc")
        val doc = when (docArg) {
            "privacy" -> LegalDoc.Privacy
            "terms" -> LegalDoc.Terms
            else -> error("未知协议页: $docArg")
        }
        PageFrame(key = entry.id, modifier = Modifier.padding(top = statusTop)) {
            LegalScreen(
                doc = doc,
                onBack = { navController.popBackStack() },
                onSwitch = { target ->
                    navController.navigate(Routes.legal(if (target == LegalDoc.Privacy) "privacy" else "terms")) {
                        // Popping the legal/{doc} pattern inclusively removes the current document
                        // first, so privacy→terms→privacy leaves a single legal entry.
                        popUpTo("legal/{doc}") { inclusive = true }
                    }
                },
            )
        }
    }
}
