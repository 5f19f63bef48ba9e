/*
 * The shell's page frame and tab routing: the paper pose local that PageFrame reads, which routes
 * are tabs, and tab switching that keeps one entry per tab.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/** The paper pose of the page being pushed or popped; PageFrame reads it. */
internal val LocalPaperPose = staticCompositionLocalOf { PaperPose() }

private val tabRoutes = setOf("home", "pocket", "stats")

internal fun String.isTab(): Boolean = this in tabRoutes

@JvmName("isTabRoute")
internal fun isTab(route: String?): Boolean = route != null && route.isTab()

/** Switches tabs keeping one entry per tab on the back stack above the start destination. */
internal fun NavHostController.navigateTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** One page of the shell, keyed by its back stack entry; the page being pushed or popped follows the paper pose. */
@Composable
internal fun PageFrame(key: String, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val pose = LocalPaperPose.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                if (pose.phase != PaperPhase.Idle && pose.movingId == key) {
                    val lift = 1f - pose.progress.floatValue
                    rotationZ = lift * if (pose.drop) 2f else -1f
                }
            },
        content = content,
    )
}
