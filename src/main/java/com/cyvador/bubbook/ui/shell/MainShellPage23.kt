/*
 * Shows the diary list inside the shell frame and routes its three actions through the shared
 * NavHostController.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.pocket.DiaryListScreen

// Diary list page; new and existing entries open as "diary" records.
@Composable
internal fun PageDiary(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    statusTop: Dp,
    navController: NavHostController
) {
    PageFrame(entry.id, Modifier.padding(top = statusTop)) {
        // onNew and onOpen both use the "diary" record route. onOpen adds the entry id and onNew
        // passes none, which matches the quick action on the pouch page.
        DiaryListScreen(
            onBack = { navController.popBackStack() },
            onWrite = { navController.navigate(Routes.record("diary")) },
            onOpen = { id -> navController.navigate(Routes.record("diary", id)) }
        )
    }
}
