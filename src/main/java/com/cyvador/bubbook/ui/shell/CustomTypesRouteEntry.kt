/*
 * Connects the custom-types destination to CustomTypesScreen. Padding and the NavHostController
 * are fixed when the object is built, and invoke then wraps the screen in PageFrame for each
 * back-stack entry it is called with.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cyvador.bubbook.ui.custom.CustomTypesScreen

/**
 * 自定义事件类型管理路由条目。
 *
 * 自身不消费任何路由参数，仅注入状态栏 top padding；具体内容由 [PageFrame]
 * 套住。
 */
internal class CustomTypesRouteEntry(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The entry id, not the route string, keys the frame, so each push of this route is framed
        // separately.
        PageFrame(
            key = backStackEntry.id,
            modifier = Modifier.padding(top = statusTop),
        ) { CustomTypesScreen(navController = navController) }
    }
}
