/*
 * Renders the home screen's rhythm strip: a title row with the caption of the visible time window
 * and its total sleep, and a hand-drawn canvas that can be dragged sideways to pan that window.
 * While a finger is down the offset lives in dragX; after release it lives in the Animatable
 * shift. Either offset, with the page width and scroll range, goes through rhythmWindowStart to
 * pick the window start that buildRhythm turns into a RhythmModel. A parked start is kept in
 * heldStart so a LaunchedEffect can turn it back into an offset when the range or width changes,
 * keeping the window still. RhythmCanvas draws the model in fixed layers, and the pure helpers
 * rhythmHourLabelHidden and rhythmNowLeft handle hour-label collisions and the placement of the
 * "now" label.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.components.sketch.fadeIn
import com.cyvador.bubbook.ui.components.sketch.illustrationFill
import com.cyvador.bubbook.ui.components.sketch.illustrationOverlayFill
import com.cyvador.bubbook.ui.components.sketch.illustrationVector
import com.cyvador.bubbook.ui.components.sketch.rhythmMoonFill
import com.cyvador.bubbook.ui.components.sketch.writeIn
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette

import java.time.Instant
import java.time.ZoneId

import kotlin.math.abs

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 首页作息条：标题行（今天/昨天/日期 + 已睡时长）+ 可横向拖动平移时间窗的手绘节律画布。
 */
@Composable
fun HomeRhythm(
    state: HomeUiState,
    nowMs: Long,
    modifier: Modifier = Modifier,
    animateIn: Boolean = false,
) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    // Stays 0 until onSizeChanged reports the canvas width; 0 means unmeasured, and the window is
    // then pinned to maxStartMillis.
    var pageWidth by remember { mutableFloatStateOf(0f) }
    // Non-null only during an active drag; it overrides shift so the window follows the finger
    // with no animation.
    var dragX by remember { mutableStateOf<Float?>(null) }
    // Null means the strip follows the current moment; non-null is the window start the user
    // parked on after a drag.
    var heldStart by remember { mutableStateOf<Long?>(null) }
    // Offset in pixels after release; 0 is the rest position that the release handler animates
    // back to when the strip should follow now.
    val shift = remember { Animatable(0f) }
    // Serialises the release handler and the re-snap effect so only one of them writes shift at a
    // time; a new mutate cancels the mutation still running.
    val dragMutex = remember { MutatorMutex() }

    // 以分钟为粒度重算滚动范围与节律模型
    val minuteKey = nowMs / 60_000L
    // Keyed by whole minutes, so nowMs 90_000 and 119_999 both give minuteKey 1 and reuse the same
    // scroll range.
    val scroll = remember(minuteKey, state.zone) { rhythmScroll(nowMs, state.zone) }
    val offset = dragX ?: shift.value
    // Before the first measure there is no width to turn an offset into time, so the newest window
    // is shown.
    val windowStart = if (pageWidth <= 0f) {
        scroll.maxStartMillis
    } else {
        rhythmWindowStart(offset, pageWidth, scroll)
    }
    // windowStart is a key, so every drag frame that moves the start rebuilds the model; it is
    // also rebuilt each minute or when the records change.
    val model = remember(state.rhythm, minuteKey, windowStart) {
        buildRhythm(state.rhythm, nowMs, state.zone, windowStart)
    }

    // 滚动范围或宽度变化时，把偏移换算回停住的起点
    LaunchedEffect(scroll.minStartMillis, scroll.maxStartMillis, pageWidth, heldStart) {
        // Without a width an offset cannot be computed; the effect reruns once pageWidth changes
        // because it is a key.
        if (pageWidth <= 0f) return@LaunchedEffect
        // Read before mutate so the block uses the heldStart value that started this run of the
        // effect.
        val held = heldStart
        dragMutex.mutate {
            if (held == null) return@mutate
            // Milliseconds covered by one page width of offset: the distance from the newest start
            // to the start reached at offset = pageWidth.
            val pageMs = scroll.maxStartMillis - rhythmWindowStart(pageWidth, pageWidth, scroll)
            // Guards the division below against a zero or reversed range.
            if (pageMs <= 0L) return@mutate
            // Cleared so the snapped shift, not a stale drag value, drives the window.
            dragX = null
            // Linear map from time back to pixels; for example, held 6 h before maxStart with
            // pageMs 24 h and width 1000 px gives offset 250 px.
            shift.snapTo((scroll.maxStartMillis - held).toFloat() / pageMs * pageWidth)
        }
    }

    // The caption is taken from the model's actual window, so the title follows panning as well as
    // the clock.
    val caption = rhythmCaption(model.windowStartMillis, model.windowEndMillis, nowMs, state.zone)
    val title = when (caption.kind) {
        RhythmCaptionKind.Today -> stringResource(R.string.home_rhythm_today)
        RhythmCaptionKind.Yesterday -> stringResource(R.string.home_rhythm_yesterday)
        RhythmCaptionKind.Date -> stringResource(R.string.date_month_day, caption.month, caption.day)
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .then(if (animateIn) Modifier.fadeIn(300) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f).testTag("screen_home_rhythm_title"),
            color = palette.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        // The duration text is hidden when the visible window holds no sleep.
        if (model.sleepTotalSec > 0L) {
            Text(
                text = stringResource(
                    R.string.home_rhythm_slept,
                    formatSpokenDuration(model.sleepTotalSec, copy),
                ),
                modifier = Modifier.testTag("screen_home_rhythm_slept"),
                color = palette.ink2,
                fontSize = 13.5.sp,
            )
        }
    }

    // pointerInput(Unit) starts once and never restarts; these holders let the gesture coroutine
    // read the current drag, range and width.
    val latestDrag = rememberUpdatedState(dragX)
    val latestScroll = rememberUpdatedState(scroll)
    val latestWidth = rememberUpdatedState(pageWidth)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (animateIn) {
                    Modifier.writeIn(200, 500, AppMotion.rhythmWriteEasing)
                } else {
                    Modifier
                },
            )
            .testTag("screen_home_rhythm")
            .onSizeChanged { pageWidth = it.width.toFloat() }
            .clipToBounds()
            .pointerInput(Unit) {
                val touchSlop = viewConfiguration.touchSlop
                coroutineScope {
                    awaitEachGesture {
                        // requireUnconsumed = false lets a gesture start even if another handler
                        // already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Starting from the live value means a new drag continues from wherever
                        // the strip is, including mid-animation.
                        val startOffset = latestDrag.value ?: shift.value
                        var dragged = 0f
                        var dragging = false
                        while (true) {
                            // Only the first pointer is tracked; if it leaves the event, the
                            // gesture ends.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            // Only horizontal movement is summed, and nothing is consumed until
                            // the slop is passed, so small or vertical moves stay available to
                            // other handlers.
                            dragged += change.positionChange().x
                            // 超过触摸阈值才算横向拖动
                            if (!dragging && abs(dragged) > touchSlop) dragging = true
                            if (dragging) {
                                change.consume()
                                // The window follows the finger live because dragX feeds offset
                                // above.
                                dragX = startOffset + dragged
                            }
                        }
                        // A tap that never passed the slop changes no state.
                        if (dragging) {
                            val released = startOffset + dragged
                            // Launched in the enclosing coroutineScope so awaitEachGesture can
                            // wait for the next gesture while the settle logic runs.
                            launch {
                                dragMutex.mutate {
                                    // shift must hold the release offset before dragX is cleared,
                                    // or the window would jump to the old shift value for one
                                    // frame.
                                    shift.snapTo(released)
                                    dragX = null
                                    // Uses the latest width and range, since either may have
                                    // changed while the finger was down.
                                    val start = rhythmWindowStart(released, latestWidth.value, latestScroll.value)
                                    if (start >= latestScroll.value.maxStartMillis) {
                                        // 推过"现在"：回弹并继续跟随当前时刻
                                        shift.animateTo(0f)
                                        // Set only after the bounce finishes, so the re-snap
                                        // effect does not restart mid-animation.
                                        heldStart = null
                                    } else {
                                        // Storing the start rather than the offset lets the effect
                                        // above keep this exact time in view as the range shifts.
                                        heldStart = start
                                    }
                                }
                            }
                        }
                    }
                }
            },
    ) {
        RhythmCanvas(model, state.zone, copy, Modifier.fillMaxWidth())
    }
}

/**
 * 节律画布：时间轴、睡眠/户外块、整点刻度、"现在"线与喂奶/尿布两条标记轨。
 */
@Composable
private fun RhythmCanvas(
    model: RhythmModel,
    zone: ZoneId,
    copy: UiCopy,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val textMeasurer = rememberTextMeasurer()
    val bodySmall = MaterialTheme.typography.bodySmall
    val labelNow = stringResource(R.string.home_rhythm_now)
    val labelZero = stringResource(R.string.home_rhythm_zero)

    // Each mark has a plain painter and a halo painter; layoutRhythmTrack's needsHalo flag picks
    // which one is drawn.
    val breastMark = markPainter(IllustrationKind.Drop, palette.night, palette.ink)
    val breastHalo = markPainter(IllustrationKind.Drop, palette.night, palette.ink, halo = palette.bg)
    val bottleMark = markPainter(IllustrationKind.Bottle, palette.night, palette.ink)
    val bottleHalo = markPainter(IllustrationKind.Bottle, palette.night, palette.ink, halo = palette.bg)
    // The pee drop reuses the Drop shape but takes its fill from the Diaper kind instead of Drop's
    // own fill.
    val peeFill = illustrationFill(IllustrationKind.Diaper, palette.night)
    val peeMark = markPainter(IllustrationKind.Drop, palette.night, palette.ink, fill = peeFill)
    val peeHalo = markPainter(IllustrationKind.Drop, palette.night, palette.ink, fill = peeFill, halo = palette.bg)
    val poopMark = markPainter(IllustrationKind.Poop, palette.night, palette.ink)
    val poopHalo = markPainter(IllustrationKind.Poop, palette.night, palette.ink, halo = palette.bg)
    val mixedMark = markPainter(IllustrationKind.DiaperMixed, palette.night, palette.ink, overlayInk = palette.bg)
    val mixedHalo = markPainter(
        IllustrationKind.DiaperMixed,
        palette.night,
        palette.ink,
        halo = palette.bg,
        overlayInk = palette.bg,
    )
    val moonMark = markPainter(IllustrationKind.Moon, palette.night, palette.ink, fill = rhythmMoonFill())
    val sunMark = markPainter(IllustrationKind.Sun, palette.night, palette.ink)

    val nowStyle = bodySmall.copy(color = palette.coral, fontSize = 12.5.sp)
    val tickStyle = bodySmall.copy(color = palette.ink3, fontSize = 11.5.sp)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(84.dp),
    ) {
        // Vertical layout inside the 84 dp canvas: feed icons above the band, the band from 34 dp
        // to 56 dp, diaper icons just under it, hour labels near the bottom.
        val laneTop = 34.dp.toPx()
        val laneH = 22.dp.toPx()
        val edge = 4.dp.toPx()
        // Drawing width after a 4 dp margin on each side; a 400 px canvas with a 10 px edge gives
        // a 380 px lane.
        val lane = size.width - edge * 2

        // 0..1 的时间比例 → 画布横坐标
        fun xOf(frac: Float): Float = edge + frac.coerceIn(0f, 1f) * lane

        // Draws the painter as a side × side square with its top-left corner at (x, y).
        fun paint(painter: Painter, x: Float, y: Float, side: Float) {
            translate(x, y) {
                with(painter) { draw(Size(side, side)) }
            }
        }

        // 时间轴外框
        drawWobble(
            color = palette.ink.copy(alpha = 0.75f),
            topLeft = Offset(edge, laneTop),
            size = Size(lane, laneH),
            corner = 11.dp,
            seed = 11,
            amplitude = (0.8).dp,
            wavelength = 28.dp,
            style = Stroke(
                width = (1.5).dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )

        // 睡眠块
        val sleepColor = palette.indigo.copy(alpha = if (palette.night) 0.7f else 0.62f)
        // The seed is offset by index so each block wobbles differently but the same way on every
        // frame.
        model.sleep.forEachIndexed { index, span ->
            val x0 = xOf(span.startFrac)
            // Both ends are clamped by xOf, so a span wholly outside the window collapses to zero
            // width and is skipped.
            val w = xOf(span.endFrac) - x0
            if (w > 0f) {
                drawWobble(
                    color = sleepColor,
                    topLeft = Offset(x0, laneTop + 3.dp.toPx()),
                    size = Size(w, laneH - 6.dp.toPx()),
                    corner = 3.dp,
                    seed = index + 30,
                    amplitude = (0.9).dp,
                    wavelength = 18.dp,
                )
            }
        }

        // 户外块
        model.walk.forEachIndexed { index, span ->
            val x0 = xOf(span.startFrac)
            // Walk blocks are inset 6 dp top and bottom, against 3 dp for sleep, so they draw as
            // thinner bars over the sleep colour.
            val w = xOf(span.endFrac) - x0
            if (w > 0f) {
                drawWobble(
                    color = palette.sage.copy(alpha = 0.9f),
                    topLeft = Offset(x0, laneTop + 6.dp.toPx()),
                    size = Size(w, laneH - 12.dp.toPx()),
                    corner = 3.dp,
                    seed = index + 70,
                    amplitude = (0.9).dp,
                    wavelength = 18.dp,
                )
            }
        }

        // 整点刻度
        val tickColor = palette.ink.copy(alpha = 0.4f)
        // rhythmHourTicks returns window fractions; each tick is a 5 dp stroke rising from the
        // band's bottom edge.
        for (frac in rhythmHourTicks(model.windowStartMillis, model.windowEndMillis, zone)) {
            val x = xOf(frac)
            val bottom = laneTop + laneH
            drawLine(
                color = tickColor,
                start = Offset(x, bottom),
                end = Offset(x, bottom - 5.dp.toPx()),
                strokeWidth = (1.2).dp.toPx(),
                cap = StrokeCap.Round,
            )
        }

        // "现在"之后的虚线
        val nowX = model.nowFrac?.let { xOf(it) }
        if (nowX != null) {
            // The dash runs from 4 dp right of the now line to 8 dp short of the right edge; it is
            // skipped when "now" sits too close to that edge.
            val dashStart = nowX + 4.dp.toPx()
            val dashEnd = size.width - 8.dp.toPx()
            if (dashEnd - dashStart > 0f) {
                val midY = laneTop + laneH / 2f
                drawLine(
                    color = palette.ink3,
                    start = Offset(dashStart, midY),
                    end = Offset(dashEnd, midY),
                    strokeWidth = (1.4).dp.toPx(),
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 5.dp.toPx())),
                )
            }
        }

        // A non-positive lane leaves no room to lay out marks.
        if (lane > 0f) {
            val markSpan = 13.0f.dp.toPx()
            val nowGap = 12.0f.dp.toPx()
            val minGap = 7.5f.dp.toPx()

            // 上轨：喂奶
            val feedMarks = model.trackMarks.filter {
                it.kind == RhythmMarkKind.Breast || it.kind == RhythmMarkKind.Bottle
            }
            for (mark in layoutRhythmTrack(feedMarks, lane, model.rawNowFrac, markSpan, nowGap, minGap)) {
                // The layout can return marks that fall outside the visible window; only those
                // inside are drawn.
                if (!mark.inWindow) continue
                // Layout positions are relative to the lane, so the edge margin is added back.
                val x = mark.x + edge
                when (mark.kind) {
                    // A 16 dp icon centred on x, with its top 19 dp above the band, so its bottom
                    // sits 3 dp above the band.
                    RhythmMarkKind.Breast -> paint(
                        if (mark.needsHalo) breastHalo else breastMark,
                        x - 8.dp.toPx(),
                        laneTop - 19.dp.toPx(),
                        16.dp.toPx(),
                    )
                    RhythmMarkKind.Bottle -> paint(
                        if (mark.needsHalo) bottleHalo else bottleMark,
                        x - 8.dp.toPx(),
                        laneTop - 19.dp.toPx(),
                        16.dp.toPx(),
                    )
                    // Unreachable because feedMarks is filtered to Breast and Bottle; the when
                    // must still cover every kind.
                    RhythmMarkKind.DiaperPee,
                    RhythmMarkKind.DiaperPoop,
                    RhythmMarkKind.DiaperMixed,
                    -> error("尿布不该进上轨: ${mark.kind}")
                }
            }

            // 下轨：尿布
            val diaperMarks = model.trackMarks.filter { it.kind.isDiaper }
            for (mark in layoutRhythmTrack(diaperMarks, lane, model.rawNowFrac, markSpan, nowGap, minGap)) {
                if (!mark.inWindow) continue
                val x = mark.x + edge
                val (painter, side) = when (mark.kind) {
                    RhythmMarkKind.Breast,
                    RhythmMarkKind.Bottle,
                    -> error("喂奶不该进下轨: ${mark.kind}")
                    // Each diaper icon has its own size, centred on x, with its top 1 dp below the
                    // band.
                    RhythmMarkKind.DiaperPee -> (if (mark.needsHalo) peeHalo else peeMark) to 14.dp.toPx()
                    RhythmMarkKind.DiaperPoop -> (if (mark.needsHalo) poopHalo else poopMark) to 15.dp.toPx()
                    RhythmMarkKind.DiaperMixed -> (if (mark.needsHalo) mixedHalo else mixedMark) to 16.dp.toPx()
                }
                paint(painter, x - side / 2f, laneTop + laneH + 1.dp.toPx(), side)
            }
        }

        // "现在"竖线
        if (nowX != null) {
            // Drawn after the blocks and marks so the coral line sits on top, reaching 4 dp past
            // the band at both ends.
            drawLine(
                color = palette.coral,
                start = Offset(nowX, laneTop - 4.dp.toPx()),
                end = Offset(nowX, laneTop + laneH + 4.dp.toPx()),
                strokeWidth = (2.4).dp.toPx(),
                cap = StrokeCap.Round,
            )
        }

        // All hour labels and the "now" label share one baseline, 22 dp below the band.
        val labelBaseline = laneTop + laneH + 22.dp.toPx()
        val nowLabel = if (nowX == null) null else textMeasurer.measure(labelNow, nowStyle)
        val nowLeft = if (nowX != null && nowLabel != null) {
            // Tries 6 dp to the right of the line, then 4 dp to the left of it.
            rhythmNowLeft(nowX, nowLabel.size.width.toFloat(), size.width, 6.dp.toPx(), 4.dp.toPx())
        } else {
            null
        }
        val nowRight = if (nowLeft != null && nowLabel != null) nowLeft + nowLabel.size.width else null

        // 整点数字：给出中心或左缘；与"现在"文字重叠时不画
        fun drawTick(label: String, centerX: Float?, left: Float?) {
            val measured = textMeasurer.measure(label, tickStyle)
            // Every call passes either left or centerX, so the !! always has a value when left is
            // null.
            val x = left ?: (centerX!! - measured.size.width / 2f)
            // An hour number that would overlap the "now" text is dropped rather than moved.
            if (rhythmHourLabelHidden(x, measured.size.width + x, nowLeft, nowRight)) return
            drawText(measured, topLeft = Offset(x, labelBaseline - measured.firstBaseline))
        }

        // For a window that lines up with a whole day, labels 0/6/12/18 and the moon-sun-moon
        // icons come from fixed hours of the start date.
        if (rhythmAlignedDay(model.windowStartMillis, model.windowEndMillis, zone)) {
            // The zero label is left-aligned at the lane start so it is not cut off at the canvas
            // edge.
            drawTick(labelZero, null, xOf(0f))
            for (hour in listOf(6, 12, 18)) {
                drawTick(hour.toString(), xOf(hourFrac(model, zone, hour)), null)
            }
            paint(moonMark, xOf(0f) + 2.dp.toPx(), 0f, 15.dp.toPx())
            paint(
                sunMark,
                xOf(hourFrac(model, zone, 12)) - 9.dp.toPx(),
                -1.dp.toPx(),
                18.dp.toPx(),
            )
            paint(moonMark, xOf(hourFrac(model, zone, 21)) - 7.dp.toPx(), 0f, 15.dp.toPx())
        } else {
            // Otherwise the hours to mark come from rhythmClockMarks; hour 21 gets only a moon
            // icon and no number.
            for (mark in rhythmClockMarks(model.windowStartMillis, model.windowEndMillis, zone)) {
                val x = xOf(mark.frac)
                // 贴着左端的刻度改为左对齐，避免被裁掉
                val atStart = mark.frac < 0.02f
                // Hours 0 and 12 pair their number with a moon or sun icon; the other hours get a
                // number only.
                when (mark.hour) {
                    0 -> {
                        drawTick(labelZero, if (atStart) null else x, if (atStart) x else null)
                        paint(moonMark, x + 2.dp.toPx(), 0f, 15.dp.toPx())
                    }
                    12 -> {
                        drawTick(mark.hour.toString(), if (atStart) null else x, if (atStart) x else null)
                        paint(sunMark, x - 9.dp.toPx(), -1.dp.toPx(), 18.dp.toPx())
                    }
                    21 -> paint(moonMark, x - 7.dp.toPx(), 0f, 15.dp.toPx())
                    else -> drawTick(mark.hour.toString(), if (atStart) null else x, if (atStart) x else null)
                }
            }
        }

        // "现在"文字最后画
        if (nowLabel != null && nowLeft != null) {
            // Drawn last so it stays on top of any icon it overlaps.
            drawText(nowLabel, topLeft = Offset(nowLeft, labelBaseline - nowLabel.firstBaseline))
        }
    }
}

/** 整点数字与"现在"文字在横向重叠时隐藏数字。 */
fun rhythmHourLabelHidden(labelLeft: Float, labelRight: Float, nowLeft: Float?, nowRight: Float?): Boolean {
    // With no "now" label there is nothing to collide with, so the hour label always shows.
    if (nowLeft == null || nowRight == null) return false
    check(labelRight > labelLeft) { "整点字宽度非法: $labelLeft..$labelRight" }
    check(nowRight > nowLeft) { "现在文字宽度非法: $nowLeft..$nowRight" }
    // Strict overlap test: a label spanning 100..120 beside "now" at 120..150 only touches the
    // edge and stays visible.
    return labelLeft < nowRight && labelRight > nowLeft
}

/** "现在"文字的左缘：优先放在线右侧，放不下放左侧，都不行则夹在画布内。 */
fun rhythmNowLeft(
    nowX: Float,
    textWidth: Float,
    canvasWidth: Float,
    gapAfterPx: Float,
    gapBeforePx: Float,
): Float {
    // A position fits only if the whole text lies within 0..canvasWidth.
    fun fits(left: Float): Boolean = left >= 0f && left + textWidth <= canvasWidth

    val after = nowX + gapAfterPx
    val before = nowX - gapBeforePx - textWidth
    // Example: nowX 380, text 40, canvas 400, gaps 6/4: after = 386 overflows to 426, before = 336
    // fits, so 336 is returned.
    return when {
        fits(after) -> after
        fits(before) -> before
        else -> after.coerceIn(0f, (canvasWidth - textWidth).coerceAtLeast(0f))
    }
}

/** 窗口起始当天 [hour] 点在窗口中的比例位置。 */
private fun hourFrac(model: RhythmModel, zone: ZoneId, hour: Int): Float {
    // Takes the calendar date of the window start in the zone and builds the given hour on that
    // date in the same zone.
    val at = Instant.ofEpochMilli(model.windowStartMillis).atZone(zone).toLocalDate()
        .atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
    val span = (model.windowEndMillis - model.windowStartMillis).toFloat()
    // Clamped, so an hour before the start gives 0; a day window starting at midnight puts hour 6
    // at 0.25.
    return ((at - model.windowStartMillis) / span).coerceIn(0f, 1f)
}

@Composable
private fun markPainter(
    kind: IllustrationKind,
    night: Boolean,
    ink: Color,
    fill: Color? = null,
    halo: Color? = null,
    overlayInk: Color? = null,
): Painter {
    // Keyed on every input, so the vector is rebuilt only when the kind or a colour changes, and
    // rememberVectorPainter keeps the painter across recompositions.
    val vector = remember(kind, night, ink, fill, halo, overlayInk) {
        illustrationVector(
            kind,
            fill ?: illustrationFill(kind, night),
            ink,
            halo,
            illustrationOverlayFill(kind, night),
            overlayInk,
        )
    }
    return rememberVectorPainter(vector)
}

/** 在 [topLeft] 处画一个 [WobbleShape] 手绘抖动圆角矩形。 */
private fun DrawScope.drawWobble(
    color: Color,
    topLeft: Offset,
    size: Size,
    corner: Dp,
    seed: Int,
    amplitude: Dp,
    wavelength: Dp,
    style: DrawStyle = Fill,
) {
    // An empty or negative size draws nothing, which also keeps insets larger than the band from
    // reaching the shape.
    if (size.width <= 0f || size.height <= 0f) return
    val outline = WobbleShape(corner, seed, amplitude, wavelength)
        .createOutline(size, layoutDirection, this)
    // The cast relies on WobbleShape producing a path-based outline.
    val path = (outline as Outline.Generic).path
    // The outline is built at the origin, so it is moved to topLeft before drawing.
    translate(topLeft.x, topLeft.y) {
        drawPath(path, color, style = style)
    }
}
