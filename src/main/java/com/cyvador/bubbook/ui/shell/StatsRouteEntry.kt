/*
 * Frames the stats destination and relays its share card outward. Only this route also pads the
 * bottom, by the tab bar inset. StatsRouteContent builds stable callbacks: one navigates to
 * babies, and one writes each ShareCardDeck from StatsScreen into the MutableState passed in.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cyvador.bubbook.ui.share.ShareCardDeck
import com.cyvador.bubbook.ui.share.ShareCardScreen
import com.cyvador.bubbook.ui.stats.StatsScreen

/**
 * 统计页路由条目。
 *
 * 既注入状态栏 top 与 Tab 栏的底部内边距，也把分享卡片 deck 回写到
 * MainShell 的状态。
 */
internal class StatsRouteEntry(
    private val statusTop: Dp,
    private val tabBottomInset: Dp,
    private val navController: NavHostController,
    private val shareCardDeck: MutableState<ShareCardDeck?>,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Bottom padding tabBottomInset keeps stats content clear of the tab bar.
        PageFrame(
            key = backStackEntry.id,
            modifier = Modifier.padding(top = statusTop, bottom = tabBottomInset),
        ) { StatsRouteContent(navController = navController, shareCardDeck = shareCardDeck) }
    }
}

@Composable
private fun StatsRouteContent(
    navController: NavHostController,
    shareCardDeck: MutableState<ShareCardDeck?>,
) {
    // Keyed on navController, the lambda stays the same object across recompositions until the
    // controller changes.
    val onOpenBabies = remember(navController) { { navController.navigate("babies") } }
    // Remembered with no key, this lambda keeps the first shareCardDeck it captured. Every report
    // replaces the shared value, so readers of that state recompose.
    val onShareCardChanged: (ShareCardDeck) -> Unit = remember {
        { shareCardDeck.value = it }
    }
    StatsScreen(
        onBabiesClick = onOpenBabies,
        onShare = onShareCardChanged,
    )
    shareCardDeck.value?.let { ShareCardScreen(it, onClose = { shareCardDeck.value = null }) }
}
