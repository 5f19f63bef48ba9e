/*
 * Turns the tab state held in MutableState holders into the plain values that TapeTabRow takes,
 * and forwards every other argument unchanged. It reads the current row coordinates and the slide
 * anchor pair from their holders. It also passes a setter so the row can write its coordinates
 * back. Because both `.value` reads happen here, a change to either holder recomposes this wrapper
 * and hands fresh values to the row.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates

@Composable
internal fun TapeTabsSlidePlaceable(
    options: List<String>,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
    optionTestTag: (Int) -> String,
    badges: List<String?>,
    icons: List<ImageVector?>,
    dimmed: List<Boolean>,
    compact: Boolean,
    fill: Boolean,
    lastAtEnd: Boolean,
    scroll: Boolean,
    scrollState: ScrollState,
    anchors: SnapshotStateMap<Int, TabAnchor>,
    slidePath: Path,
    clock: Animatable<Float, AnimationVector1D>,
    gap: androidx.compose.ui.unit.Dp,
    tape: Color,
    rowCoordsState: MutableState<LayoutCoordinates?>,
    slideState: MutableState<Pair<TabAnchor, TabAnchor>?>,
) {
    // The lambda stores the coordinates the row reports, and the next composition reads them back
    // through rowCoordsState.value. The values that reach the row therefore always come from the
    // last write.
    TapeTabRow(
        options,
        selectedIndex,
        onSelect,
        optionTestTag,
        badges,
        icons,
        dimmed,
        compact,
        fill,
        // 可滚动时最后一个标签不贴到行尾
        lastAtEnd && !scroll,
        scroll,
        scrollState,
        anchors,
        rowCoordsState.value,
        { rowCoordsState.value = it },
        slidePath,
        slideState.value,
        clock,
        gap,
        tape,
    )
}
