/*
 * Draws a one-row, mutually exclusive set of tabs and puts a tape strip behind the selected tab.
 * When the selection changes, a strip slides from the old tab to the new one. Each TapeTab reports
 * its row-relative bounds into the shared anchors map. The LaunchedEffect reads two of those
 * anchors, stores them in slide and animates anim. While slide is set, TapeTabRow's drawBehind
 * draws one interpolated strip and hides every tab's own strip. SubcomposeLayout first measures a
 * probe row without a width limit, so it can decide whether the real row must scroll horizontally.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * 荧光胶带分段标签：互斥分段选择，选中段背后垫一条 [Tape] 胶带，切换选中段时胶带从旧段
 * 滑到新段（reduced motion 下不滑动）；一行放不下时横向滚动。
 *
 * 滑动期间各段自身的胶带隐藏，由行背景上按前后两段位置与尺寸插值绘制的胶带代替。
 */
@Composable
fun TapeTabs(
    options: List<String>,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
    optionTestTag: (Int) -> String,
    modifier: Modifier = Modifier,
    /**
     * true：段各占 weight(1f) 等分铺满一行，不会横向滚动。与 [lastAtEnd] 互斥。
     */
    fill: Boolean = false,
    /**
     * 段索引 → 段末小号标记。为空或长度等于 [options]。
     */
    badges: List<String> = emptyList(),
    /**
     * 段索引 → 段首 16dp 图标，与文字同色。为空或长度等于 [options]。
     */
    icons: List<ImageVector> = emptyList(),
    /**
     * 段索引 → 未选中时文字降调（ink3，55% 透明度）。为空或长度等于 [options]。
     */
    dimmed: List<Boolean> = emptyList(),
    /**
     * true：段内横向 padding 收紧为 9dp，段间距收窄为 2dp。
     */
    dense: Boolean = false,
    /**
     * true：末段前插入占满剩余宽度的 Spacer，把末段推到行尾。与 [fill] 互斥。
     */
    lastAtEnd: Boolean = false,
) {
    // These checks throw IllegalStateException during composition, so a bad combination of
    // arguments fails at once instead of drawing a broken row.
    check(!lastAtEnd || !fill) { "TapeTabs lastAtEnd 不能与 fill 同用" }
    check(selectedIndex == null || selectedIndex in options.indices) { "TapeTabs selectedIndex 越界: $selectedIndex" }
    check(badges.isEmpty() || badges.size == options.size) { "TapeTabs badges 长度必须等于 options" }
    check(icons.isEmpty() || icons.size == options.size) { "TapeTabs icons 长度必须等于 options" }
    check(dimmed.isEmpty() || dimmed.size == options.size) { "TapeTabs dimmed 长度必须等于 options" }
    val reducedMotion = LocalReducedMotion.current
    val scrollState = rememberScrollState()
    // Maps each option index to its bounds relative to the row. TapeTab writes the entries and the
    // slide effect reads them.
    val anchors = remember { mutableStateMapOf<Int, TabAnchor>() }
    val bandTapeColor = tapeColor(TapeTone.Mustard)
    // Holds the row's LayoutCoordinates. It stays null until the row is first placed, and until
    // then no tab can report an anchor.
    var rowOffset by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Holds the start and end bounds of the running slide, or null when no slide runs. Any
    // non-null value hides the tapes on the individual tabs.
    var slide by remember { mutableStateOf<Pair<TabAnchor, TabAnchor>?>(null) }
    val anim = remember { Animatable(0f) }
    // Starts at the initial selection, so on the first launch fromIdx equals selectedIndex and the
    // effect returns without sliding.
    val prev = remember { PrevIndex(selectedIndex) }
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    // 滑动胶带的路径按起点段尺寸生成，绘制时再缩放到插值尺寸
    val slideFrom = slide?.first
    // The path is rebuilt only when the start bounds, density or layout direction change. Each
    // frame scales it instead of rebuilding it.
    val tapePath = remember(slideFrom, density, layoutDirection) {
        if (slideFrom != null) {
            // The path is built at the size of the start tab because the draw code divides the
            // interpolated size by slideFrom's width and height.
            val outline = tapeShape.createOutline(
                Size(slideFrom.w.toFloat(), slideFrom.h.toFloat()),
                layoutDirection,
                density,
            )
            (outline as? Outline.Generic)?.path ?: error("胶带外形不是路径")
        } else {
            null
        }
    }

    /**
     * 选中段变化时，把胶带从当前滑动位置（或旧段）滑到新段。
     */
    LaunchedEffect(selectedIndex, reducedMotion) {
        // The old index is read and the new one stored before any suspension, so a restart of the
        // effect compares against the latest selection.
        val fromIdx = prev.index
        prev.index = selectedIndex
        val s = slide
        // A non-null slide here means the previous run was cancelled mid-animation, because
        // animateTo threw before slide could be cleared. The new slide then starts from the
        // strip's current eased position. For example, x going from 0 to 100 at t=0.4 gives x=40.
        val from = if (s != null) {
            val t = AppMotion.tapeEasing.transform(anim.value)
            TabAnchor(
                lerp(s.first.x.toFloat(), s.second.x.toFloat(), t).roundToInt(),
                lerp(s.first.y.toFloat(), s.second.y.toFloat(), t).roundToInt(),
                lerp(s.first.w.toFloat(), s.second.w.toFloat(), t).roundToInt(),
                lerp(s.first.h.toFloat(), s.second.h.toFloat(), t).roundToInt(),
            )
        } else {
            null
        }
        // Cleared before the early return, so a skipped or interrupted slide never leaves the
        // tabs' own tapes hidden.
        slide = null
        // No slide runs under reduced motion, when the selection is unchanged, or when there is no
        // selection before or after.
        if (reducedMotion || fromIdx == selectedIndex || fromIdx == null || selectedIndex == null) return@LaunchedEffect
        // Suspends until the tabs have reported their anchors. This covers the case where a tab
        // has not been laid out yet.
        val first = from ?: snapshotFlow { anchors[fromIdx] }.filterNotNull().first()
        val second = snapshotFlow { anchors[selectedIndex] }.filterNotNull().first()
        // A zero width or height would make the scale factors in drawBehind divide by zero.
        check(first.w > 0 && first.h > 0) { "TapeTabs 分段宽度为 0" }
        slide = first to second
        // Resets progress, since anim still holds 1f or a partial value from the previous slide.
        anim.snapTo(0f)
        anim.animateTo(1f, AppMotion.tapeClock())
        // Only reached when the animation completes. When the run is cancelled, the next run
        // clears slide at the start.
        slide = null
    }

    // dense 时段间距收窄
    val dense0 = dense
    // Example: with dense set, a four-tab row has three gaps totalling 6dp instead of 24dp.
    val segGap = if (dense0) 2.dp else 8.dp

    // Two subcompositions: a probe used only for its width, and the real row measured with the
    // caller's constraints.
    SubcomposeLayout(modifier = modifier) { constraints ->
        val selectedIdx = selectedIndex
        // 先按不限宽量出整行的自然宽度，判断是否需要横向滚动
        val probe = subcompose("probe") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(segGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The probe tabs have no anchor, click or positioning callbacks. The probe is
                // measured but never placed, so it only contributes its natural width.
                options.forEachIndexed { index, option ->
                    TapeTab(option, badges.getOrNull(index), icons.getOrNull(index), dimmed.getOrNull(index) == true, dense0, selectedIdx == index, 0f, false, false, {}, null, {}, "",
                        Modifier)
                }
            }
        }.first().measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity))
        // Example: with maxWidth 300 and a probe width of 360, the row scrolls. With fill set or
        // an unbounded width, it never scrolls.
        val scrollable = !fill && constraints.maxWidth < Constraints.Infinity && probe.width > constraints.maxWidth
        val placeable = subcompose("tabs") {
            TapeTabRow(
                options = options,
                selectedIndex = selectedIdx,
                onSelect = onSelect,
                optionTestTag = optionTestTag,
                badges = badges,
                icons = icons,
                dimmed = dimmed,
                dense = dense0,
                fill = fill,
                lastAtEnd = lastAtEnd,
                scrollable = scrollable,
                scrollState = scrollState,
                anchors = anchors,
                rowCoords = rowOffset,
                onRowPositioned = { rowOffset = it },
                tapePath = tapePath,
                slide = slide,
                anim = anim,
                gap = segGap,
                tapeTint = bandTapeColor,
            )
        }.first().measure(constraints)
        // The layout takes the row's own size. The probe is left unplaced.
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
}

/**
 * Lays out the tabs, passes each tab's anchor into the shared map and draws the sliding strip
 * behind the row. Both onGloballyPositioned and drawBehind come after horizontalScroll in the
 * chain, so the anchors and the drawn strip share the same coordinates.
 */
@Composable
private fun TapeTabRow(
    options: List<String>,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
    optionTestTag: (Int) -> String,
    badges: List<String>,
    icons: List<ImageVector>,
    dimmed: List<Boolean>,
    dense: Boolean,
    fill: Boolean,
    lastAtEnd: Boolean,
    scrollable: Boolean,
    scrollState: ScrollState,
    anchors: SnapshotStateMap<Int, TabAnchor>,
    rowCoords: LayoutCoordinates?,
    onRowPositioned: (LayoutCoordinates) -> Unit,
    tapePath: Path?,
    slide: Pair<TabAnchor, TabAnchor>?,
    anim: Animatable<Float, AnimationVector1D>,
    gap: Dp,
    tapeTint: Color,
) {
    val reducedMotion = LocalReducedMotion.current
    Row(
        modifier = Modifier
            .then(if (scrollable) Modifier.horizontalScroll(scrollState) else Modifier)
            .onGloballyPositioned { onRowPositioned(it) }
            .drawBehind {
                // The strip is drawn only while both a path and a slide exist. When either is
                // missing, each tab's own strip is shown instead.
                val path = tapePath ?: return@drawBehind
                val s = slide ?: return@drawBehind
                // anim.value is read inside the draw scope, so the strip is redrawn as the
                // animation advances.
                val p = anim.value
                val eased = AppMotion.tapeEasing.transform(p)
                val x = lerp(s.first.x.toFloat(), s.second.x.toFloat(), eased)
                val y = lerp(s.first.y.toFloat(), s.second.y.toFloat(), eased)
                val w = lerp(s.first.w.toFloat(), s.second.w.toFloat(), eased)
                val h = lerp(s.first.h.toFloat(), s.second.h.toFloat(), eased)
                // The scale is taken relative to the start size because the path was built at that
                // size. Example: w going from 80 to 120 at eased 0.5 gives w=100, so the scale is
                // 1.25 times AppMotion.squashScaleX(p).
                val scaleX = AppMotion.squashScaleX(p) * (w / s.first.w.toFloat())
                val scaleY = AppMotion.squashScaleY(p) * (h / s.first.h.toFloat())
                translate(x, y) {
                    // The pivot sits on the path's left edge at its vertical center. The path's
                    // left edge stays at the translated x, and vertical scaling grows the path
                    // equally above and below that center.
                    scale(scaleX, scaleY, pivot = Offset(0f, s.first.h / 2f)) {
                        drawPath(path, tapeTint)
                    }
                }
            },
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEachIndexed { index, option ->
            // lastAtEnd：末段前用 Spacer 吃掉剩余宽度，把末段推到行尾
            if (lastAtEnd && index == options.lastIndex && index > 0) {
                Spacer(Modifier.weight(1f))
            }
            val selected = selectedIndex == index
            // 选中段自身胶带的 alpha 渐变
            val tint = animateFloatAsState(
                targetValue = if (selected) 1f else 0f,
                animationSpec = AppMotion.spec(reducedMotion, AppMotion.effectsFast()), label = "tapeTab",
            )
            // Every tab's strip is hidden during a slide, including the strip of the newly
            // selected tab.
            val hidden = slide != null
            TapeTab(
                text = option,
                badge = badges.getOrNull(index),
                icon = icons.getOrNull(index),
                dimmed = dimmed.getOrNull(index) == true,
                dense = dense,
                selected = selected,
                alpha = tint.value,
                hidden = hidden,
                centered = fill,
                onAnchor = { a -> if (anchors[index] != a) anchors[index] = a },
                coordinateOffset = rowCoords,
                onClick = { onSelect(index) },
                testTag = optionTestTag(index),
                modifier = if (fill) Modifier.weight(1f) else Modifier,
            )
        }
    }
}

/**
 * Shows one tab as its own fading strip, an optional icon, fitted text and an optional badge. It
 * reports its inner box's bounds relative to coordinateOffset through onAnchor.
 */
@Composable
private fun TapeTab(
    text: String,
    badge: String?,
    icon: ImageVector?,
    dimmed: Boolean,
    dense: Boolean,
    selected: Boolean,
    alpha: Float,
    hidden: Boolean,
    centered: Boolean,
    onAnchor: (TabAnchor) -> Unit,
    coordinateOffset: LayoutCoordinates?,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier,
) {
    val palette = LocalAppPalette.current
    Box(
        modifier = modifier
            .heightIn(min = 32.dp)
            .appClickable(onClick = onClick)
            .semantics {
                this.selected = selected
            }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // 上报本段相对整行的位置与尺寸，供滑动胶带插值
        Box(
            modifier = Modifier.onGloballyPositioned { coordinates ->
                if (coordinateOffset == null) return@onGloballyPositioned
                // Both coordinates must be attached before localPositionOf can give the tab's
                // offset inside the row.
                val root = coordinateOffset
                if (root.isAttached && coordinates.isAttached) {
                    val p = root.localPositionOf(coordinates, Offset.Zero)
                    onAnchor(TabAnchor(p.x.roundToInt(), p.y.roundToInt(), coordinates.size.width, coordinates.size.height))
                }
            },
            contentAlignment = Alignment.Center,
        ) {
            // 滑动期间隐藏段自身的胶带，由行背景上的滑动胶带代替
            val stripColor = tapeColor(TapeTone.Mustard)
            // The graphicsLayer alpha changes the strip's opacity in the draw layer only, without
            // changing its layout.
            Tape(stripColor, Modifier.matchParentSize().graphicsLayer {
                this.alpha = if (hidden) 0f else alpha
            })
            // Selection takes precedence over dimming, so a dimmed tab shows full ink once it is
            // selected.
            val textColor = when {
                selected -> palette.ink
                dimmed -> palette.ink3.copy(alpha = 0.55f) // 降调
                else -> palette.ink2
            }
            Row(
                modifier = Modifier.padding(horizontal = if (dense) 9.dp else 12.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    Icon(imageVector = icon, contentDescription = null,
                        modifier = Modifier.padding(end = 4.dp).size(16.dp), tint = textColor)
                }
                // With centered set, weight(1f, fill = false) caps the text at the equal share the
                // tab gets, so FitText can shrink from 15sp toward 11sp.
                FitText(
                    text = text, color = textColor, fontSize = 15.sp,
                    modifier = if (centered) Modifier.weight(1f, fill = false) else Modifier,
                    minFontSize = 11.sp, lineHeight = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                )
                // The badge is kept to one line in coral at 11sp, after the text.
                if (badge != null) {
                    Text(text = badge, color = palette.coral, fontSize = 11.sp, lineHeight = 11.sp, maxLines = 1,
                        modifier = Modifier.padding(start = 2.dp))
                }
            }
        }
    }
}
