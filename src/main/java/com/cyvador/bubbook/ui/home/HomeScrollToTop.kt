/*
 * Scrolls the home list back to its first item, jumping at once when motion is reduced and
 * animating otherwise.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.lazy.LazyListState

/**
 * 回到列表顶。
 *
 * 减弱动态效果开启时用 [LazyListState.scrollToItem] 直接跳到 0，不插值中间帧；
 * 否则调用 [smoothScrollToTop] 平滑滚动。
 *
 * @param reduced 是否减弱动态效果。
 * @param listState 首页的 [LazyListState]。
 * @param minSpeedPxPerSec 平滑滚动的最低速度（与 smoothScrollToTop 入参一致）。
 */
internal suspend fun scrollHomeToTop(
    reduced: Boolean,
    listState: LazyListState,
    minSpeedPxPerSec: Float,
) {
    // scrollToItem(0, 0) also resets the pixel offset, so the list lands exactly at the top.
    // minSpeedPxPerSec is used only on the animated path.
    if (reduced) listState.scrollToItem(0, 0) else smoothScrollToTop(listState, minSpeedPxPerSec)
}
