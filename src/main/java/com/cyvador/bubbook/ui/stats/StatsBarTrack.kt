/*
 * Shared pieces for tappable day bar charts. DayBarTrack creates a BarSlots sized to its days and
 * provides it through LocalBarSlots. Each bar inside reports its left edge and width with
 * reportBarSlot, and a tap that stays within touch slop picks the bar whose center is nearest the
 * touch x. The chosen day goes to the caller, or -1 when the already selected day is tapped again.
 * selectedBarMark draws the dashed marker behind the chosen bar, while installScrubDismiss
 * separately tracks releases against the feed and sleep bounds of a ScrubTapState.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastFirstOrNull
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlin.math.abs
import kotlin.math.roundToInt

const val TallBarMax = 110f

val TallPlotHeight: Dp = 116.dp

/**
 * 在最终阶段监听抬起：把抬起点换算成窗口坐标，记录是否落在喂养/睡眠区域内，
 * 未同时落在两者内时让 tick 自增。
 */
fun Modifier.installScrubDismiss(state: ScrubTapState): Modifier =
    onGloballyPositioned { state.root = it }
        .pointerInput(state) {
            // The Final pass runs after other handlers have seen the event, and nothing here
            // consumes changes, so taps still reach the content below.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    val root = state.root
                    // root is only set after the first layout, so releases before then or after
                    // detaching are ignored.
                    if (root != null && root.isAttached) {
                        for (change in event.changes) {
                            // This matches only the release edge, once per pointer; with two
                            // fingers lifting together, tick can rise twice in one event.
                            if (!change.pressed && change.previousPressed) {
                                // change.position is local to this node, so adding the node's
                                // window offset puts it in the window space the bounds are tested
                                // in: node at (0, 200) and release at (30, 40) gives (30, 240).
                                val position = root.positionInWindow() + change.position
                                state.hitFeed = state.feedBounds.contains(position)
                                state.hitSleep = state.sleepBounds.contains(position)
                                if (state.hitFeed && state.hitSleep) {
                                    continue
                                }
                                state.tick = state.tick + 1
                            }
                        }
                    }
                }
            }
        }

/**
 * The default is null, so reportBarSlot does nothing outside a DayBarTrack.
 */
internal val LocalBarSlots: ProvidableCompositionLocal<BarSlots?> = staticCompositionLocalOf { null }

/** 把本柱在父布局内的左边界与宽度写入 [LocalBarSlots]；没有底座时原样返回。 */
@Composable
fun Modifier.reportBarSlot(index: Int): Modifier {
    val slots = LocalBarSlots.current ?: return this
    return onGloballyPositioned { child ->
        slots.left[index] = child.positionInParent().x.roundToInt()
        slots.width[index] = child.size.width
    }
}

/** 选中时在柱后居中画一条竖向虚线，从顶部 2dp 画到距底部 [bottomInset] 处。 */
@Composable
fun Modifier.selectedBarMark(selected: Boolean, bottomInset: Dp): Modifier {
    if (!selected) return this
    // The palette is read during composition because the draw lambda is not composable.
    val coral = LocalAppPalette.current.coral
    return drawBehind {
        val centerX = size.width / 2f
        drawLine(
            color = coral,
            start = Offset(centerX, 2.dp.toPx()),
            end = Offset(centerX, size.height - bottomInset.toPx()),
            strokeWidth = 1.6.dp.toPx(),
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
        )
    }
}

/**
 * 柱状图通用底座：轻按（未过 touchSlop）时按 x 选中离落点最近的日柱，滑动/拖动不选。
 * 各柱的位置由子柱经 [LocalBarSlots] 上报；底座的窗口 rect 通过 onRectChanged 报给调用方。
 */
@Composable
internal fun DayBarTrack(
    epochDays: List<Long>,
    selectedEpoch: Long?,
    onSelectedEpoch: (Long) -> Unit,
    onRectChanged: (Rect) -> Unit = {},
    content: @Composable () -> Unit,
) {
    // pointerInput is keyed only on epochDays, so the gesture coroutine reads the latest selection
    // and callbacks through these states without restarting.
    val selectedEpochState = rememberUpdatedState(selectedEpoch)
    val onSelectedEpochState = rememberUpdatedState(onSelectedEpoch)
    val onRectChangedState = rememberUpdatedState(onRectChanged)
    // Recreated with the same key as pointerInput, so taps always index slots that match
    // epochDays.
    val slots = remember(epochDays) { BarSlots(epochDays.size) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            // 布局完成后把底座的窗口 rect 报给调用方。
            .onGloballyPositioned { onRectChangedState.value(it.boundsInWindow()) }
            .pointerInput(epochDays) {
                check(epochDays.isNotEmpty()) { "日柱为空" }
                val touchSlop = viewConfiguration.touchSlop

                // 返回中心离 x 最近的柱的下标；要求所有柱都已布局。
                fun indexAt(slots: BarSlots, x: Float): Int {
                    for (w in slots.width) {
                        // This throws if a tap comes before every bar has reported a nonzero
                        // width.
                        check(w != 0) { "日柱还没布局完" }
                    }
                    var best = 0
                    var bestD = Float.POSITIVE_INFINITY
                    for (i in slots.left.indices) {
                        val d = abs(x - (slots.left[i] + slots.width[i] / 2.0f))
                        // Strict less-than keeps the earlier bar on ties: with lefts 0 and 40 and
                        // width 30, the centers are 15 and 55, so x=35 picks 0 and x=36 picks 1.
                        if (d < bestD) {
                            best = i
                            bestD = d
                        }
                    }
                    return best
                }

                awaitEachGesture {
                    val down = awaitFirstDown()
                    var moved = false
                    do {
                        val event = awaitPointerEvent()
                        // Only the first pointer is followed, and the loop ends when it lifts or
                        // vanishes from the event.
                        val change = event.changes.fastFirstOrNull { it.id == down.id } ?: break
                        // Once moved, the gesture stays moved even if the finger returns to its
                        // start.
                        if ((change.position - down.position).getDistance() > touchSlop) moved = true
                    } while (change.pressed)
                    if (!moved) {
                        // 底座内任意落点都选最近的日柱，落在间隙或两端也一样。
                        val idx = indexAt(slots, down.position.x)
                        val epochDay = epochDays[idx]
                        val selectedEpoch = selectedEpochState.value
                        if (selectedEpoch == epochDay) {
                            // 再点已选的柱：取消选择
                            onSelectedEpochState.value(-1L)
                        } else {
                            onSelectedEpochState.value(epochDay)
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        CompositionLocalProvider(LocalBarSlots provides slots) {
            content()
        }
    }
}
