/*
 * Renders the floating timer ball and its expanded paper panel for the breastfeeding, sleep, walk
 * and custom timers, and handles the toggles made from them. OverlayBall and OverlayPanel branch
 * on a key: "breast" selects the two-sided feed views, and every other key selects the
 * single-segment views, which share one model built from three timer state flows. Each view keeps
 * its own clock value, and a LaunchedEffect refreshes it every 250 ms only while its timer runs,
 * so elapsed seconds are recomputed from snapshots rather than accumulated. Ring taps call the
 * toggle functions, which flip the timer first and then call persistOverlayToggle. Two pure
 * helpers convert the screen size for rotation and place the panel beside the ball.
 */
package com.cyvador.bubbook.ui.feed

import android.view.Surface
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.overlayKeyCustom
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.ui.components.appReleaseClickable
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.RingSize
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TimerRing
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.record.breastSideResumable
import com.cyvador.bubbook.ui.record.formatBreastDuration
import com.cyvador.bubbook.ui.record.formatSleepDuration
import com.cyvador.bubbook.ui.record.ringFace
import com.cyvador.bubbook.ui.record.ringSweep
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.theme.AppElevation
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumStyle
import com.cyvador.bubbook.ui.walk.walkTimer
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Tag for the AppLog entry written when a breast ring on the panel is tapped.
 */
private const val OVERLAY_LOG_TAG = "FeedOverlayService"

/**
 * Diameter of the visible ball; with the shadow padding on both sides, the outer box is 64 + 14 *
 * 2 = 92 dp square.
 */
private const val BALL_SIZE_DP = 64
/**
 * Room on every side of the ball, because its shadow is drawn with clip = false and must stay
 * inside the outer box.
 */
private const val BALL_SHADOW_PAD_DP = 14

/** 按屏幕旋转把物理宽高换算成当前方向下的屏幕宽/高（像素）。 */
internal fun overlayScreenSizePx(physicalWidth: Int, physicalHeight: Int, rotation: Int): Pair<Int, Int> {
    // Zero or negative sizes throw IllegalStateException through error() instead of producing a
    // degenerate pair.
    if (physicalWidth <= 0 || physicalHeight <= 0) error("屏幕尺寸无效")
    // For 90 and 270 degrees the axes swap, so physical 1080x2400 at ROTATION_90 returns 2400 to
    // 1080. Any rotation value outside the four Surface constants throws.
    return when (rotation) {
        Surface.ROTATION_0, Surface.ROTATION_180 -> physicalWidth to physicalHeight
        Surface.ROTATION_90, Surface.ROTATION_270 -> physicalHeight to physicalWidth
        else -> error("未知屏幕旋转: $rotation")
    }
}

/** 浮窗应展开在球的哪侧：球偏屏幕左半放右侧，偏右半放左侧。 */
internal fun overlayPanelPlacement(
    screenW: Int,
    screenH: Int,
    marginPx: Int,
    maxWidthPx: Int,
    estimatedHeightPx: Int,
    ballX: Float,
    ballY: Float,
    ballSizePx: Int
): OverlayPanelPlacement {
    // The margin may be zero, but every size must be positive, or the placement maths below would
    // divide the screen into empty or negative areas.
    if (marginPx < 0 || maxWidthPx <= 0 || estimatedHeightPx <= 0 || ballSizePx <= 0) {
        error("悬浮面板参数无效: $marginPx $maxWidthPx $estimatedHeightPx $ballSizePx")
    }
    // The screen must be larger than twice the margin on both axes. This keeps panelW at least 1
    // and keeps the coerceIn upper bounds below from falling under marginPx.
    if (screenW <= marginPx * 2 || screenH <= marginPx * 2) {
        error("屏幕放不下悬浮面板: ${screenW}x$screenH")
    }
    // Panel width is the smaller of the space between the side margins and maxWidthPx. For
    // example, a 1080 px screen with a 16 px margin and a 600 px maximum gives 600.
    val panelW = minOf(screenW - marginPx * 2, maxWidthPx)
    // panelH is used only to position the panel. The returned height limit is the full usable
    // height, not this estimate.
    val panelH = minOf(estimatedHeightPx, screenH - marginPx * 2)
    val panelHeightLimit = screenH - marginPx * 2
    val ballRadius = ballSizePx / 2f
    // Aims to put the panel's vertical centre level with the ball's centre.
    val anchorY = ballY + ballRadius - panelH / 2f
    val ballCenterX = ballX + ballRadius
    // A ball centred exactly on the screen midpoint counts as the right half, so the panel opens
    // on its left.
    val openRight = ballCenterX < screenW / 2f
    // On the right side the panel starts one margin past the ball's right edge; on the left side
    // it ends one margin before the ball's left edge. For a 168 px ball at x 40 on a 1080 px
    // screen, the centre is 124 < 540, so offsetX = 40 + 168 + 16 = 224.
    val offsetX = if (openRight) ballX + ballSizePx + marginPx else ballX - marginPx - panelW
    // Clamping keeps the panel inside the margins even when the chosen side lacks room, so the
    // panel can cover the ball. A ball at x 400 gives 584, which is clamped to 1080 - 600 - 16 =
    // 464 and overlaps the ball's span of 400..568.
    val x = offsetX.roundToInt()
        .coerceIn(marginPx, screenW - panelW - marginPx)
    // Clamps vertically in the same way, so a ball near the top or bottom pushes the panel down or
    // up to the margin.
    val y = anchorY.roundToInt()
        .coerceIn(marginPx, screenH - panelH - marginPx)
    return OverlayPanelPlacement(x, y, panelW, panelHeightLimit)
}

@Composable
internal fun OverlayBall(service: FeedOverlayService, key: String) {
    // Only "breast" selects the two-sided ball. Every other key goes to the segment ball, where
    // segmentOverlayModel throws for keys that are not sleep, walk or prefixed with custom:.
    if (key == "breast") FeedOverlayBall(service) else SegmentOverlayBall(service, key)
}

@Composable
internal fun OverlayPanel(service: FeedOverlayService, key: String) {
    // Same dispatch as OverlayBall, so the ball and the panel for one key always read the same
    // timer.
    if (key == "breast") FeedOverlayPanel(service) else SegmentOverlayPanel(service, key)
}

/**
 * 把睡眠/散步/自定义三路计时状态收成一份展示模型；计时中每 250ms 刷新一次当前时间。
 */
@Composable
private fun segmentOverlayModel(key: String): SegmentOverlayModel {
    // All three flows are collected whatever the key, so a change in any of the timers recomposes
    // this overlay.
    val sleep by sleepTimer.state.collectAsState()
    val walk by walkTimer.state.collectAsState()
    val custom by CustomTimer.state.collectAsState()
    // The clock is remembered per key, so switching to another key starts it again from the
    // current time.
    val nowMs = remember(key) { mutableLongStateOf(System.currentTimeMillis()) }
    // Any key other than sleep or walk takes the custom timer's running flag, before the key is
    // validated further down.
    val running = when (key) {
        "sleep" -> sleep.running
        "walk" -> walk.running
        else -> custom.running
    }
    // The effect restarts whenever key or running changes. When running is false the loop body
    // never runs, and nowMs keeps its last tick.
    LaunchedEffect(key, running) {
        while (running) {
            nowMs.longValue = System.currentTimeMillis()
            // With a 250 ms interval, the displayed seconds lag real time by at most about a
            // quarter second.
            delay(250L)
        }
    }
    // Each branch turns its timer's state and the current clock into a seconds value, then pairs
    // it with that timer's title, short ball label and illustration.
    return if (key == "sleep") {
        sleepTimer.snapshot(sleep, nowMs.longValue).let {
            SegmentOverlayModel(
                stringResource(R.string.record_title_sleep), stringResource(R.string.record_short_sleep),
                sleep.running, it, IllustrationKind.Moon
            )
        }
    } else if (key == "walk") {
        walkTimer.snapshot(walk, nowMs.longValue).let {
            SegmentOverlayModel(
                stringResource(R.string.record_title_walk), stringResource(R.string.record_short_walk),
                walk.running, it, IllustrationKind.Stroller
            )
        }
    } else if (key.startsWith("custom:")) {
        // Every custom: key reads the single CustomTimer state. The checks throw
        // IllegalStateException when the session's colour or name is blank, because the ball face
        // and the title both depend on them.
        CustomTimer.snapshot(custom, nowMs.longValue)
            .also { check(custom.color.isNotBlank()) { "自定义悬浮窗缺少颜色" } }
            .also { check(custom.name.isNotBlank()) { "自定义悬浮窗缺少名称" } }
            .let {
                // The custom name serves as both the panel title and the ball label, and the
                // colour hex is passed on for the ball face.
                SegmentOverlayModel(
                    custom.name, custom.name, custom.running, it,
                    IllustrationKind.Stroller, custom.color
                )
            }
    } else {
        // Keys without a known name or the custom: prefix end composition with an exception.
        error("未知悬浮窗: $key")
    }
}

/** 睡眠/散步/自定义计时的悬浮球，配色取所属类型。 */
@Composable
private fun SegmentOverlayBall(service: FeedOverlayService, key: String) {
    val model = segmentOverlayModel(key)
    // Segment balls use the sleep duration format, smaller 12 sp digits, and a single-line label
    // that ends in an ellipsis, because custom names can be long.
    TimerOverlayBall(
        service = service,
        key = key,
        running = model.running,
        label = model.ballLabel,
        value = formatSleepDuration(model.seconds),
        numberSize = 12.sp,
        subLineHeight = 14.sp,
        truncate = true,
        face = overlayBallFace(key, model.colorHex)
    )
}

@Composable
private fun TimerOverlayBall(
    service: FeedOverlayService,
    key: String,
    running: Boolean,
    label: String,
    value: String,
    numberSize: TextUnit,
    subLineHeight: TextUnit,
    truncate: Boolean,
    face: OverlayBallFace
) {
    // Converts a 6 dp touch slop to pixels for the current density, then hands it to
    // overlayBallGesture together with the service and key.
    val touchSlopPx = with(LocalDensity.current) { 6.dp.toPx() }
    val palette = LocalAppPalette.current
    // While running, the ball takes its face colours. While paused, it falls back to the palette
    // surface and ink3, and the rim is drawn dashed below.
    val ballFill = if (running) face.bg else palette.surface
    val ballRim = if (running) face.rim else palette.ink3
    // The outer box is larger than the ball by the shadow padding and centres the ball inside it.
    Box(Modifier.size((BALL_SIZE_DP + BALL_SHADOW_PAD_DP * 2).dp), contentAlignment = Alignment.Center) {
        // Shadow alphas are higher in the night palette, so the ball stays visible on dark
        // backgrounds.
        Box(
            Modifier
                .size(BALL_SIZE_DP.dp)
                .shadow(
                    AppElevation.overlayBall,
                    CircleShape,
                    clip = false,
                    ambientColor = palette.shadow.copy(alpha = if (palette.night) 0.2f else 0.08f),
                    spotColor = palette.shadow.copy(alpha = if (palette.night) 0.25f else 0.12f)
                )
                .ballFaceModifier(ballFill, ballRim, dashed = !running, seed = if (running) 71 else 72)
                .pointerInput(key) {
                    // pointerInput is keyed on key, so the gesture loop restarts when the key
                    // changes, and awaitEachGesture handles one gesture per pass.
                    awaitEachGesture { timerOverlayBallGesture(service, key, touchSlopPx) }
                },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // When truncate is false the label may wrap over any number of lines and clips
                // instead of using an ellipsis.
                Text(
                    text = label,
                    color = if (running) face.sub else palette.ink3, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 12.sp,
                    maxLines = if (truncate) 1 else Int.MAX_VALUE,
                    overflow = if (truncate) TextOverflow.Ellipsis else TextOverflow.Clip
                )
                // The time value is always kept to one line.
                Text(
                    text = value,
                    style = appNumStyle(numberSize, color = if (running) face.on else palette.ink),
                    lineHeight = subLineHeight,
                    maxLines = 1
                )
            }
        }
    }
}

/** 小笔记本风悬浮球外轮廓：实底 + 软边框（dashed 时虚框）。 */
@Composable
private fun Modifier.ballFaceModifier(
    fill: Color,
    rim: Color,
    dashed: Boolean,
    seed: Int
): Modifier {
    // The wobbly outline is remembered per seed, so it is rebuilt only when the seed flips between
    // the running value 71 and the paused value 72.
    val shape = remember(seed) { WobbleShape(32.dp, seed = seed) }
    return drawBehind {
        // Relies on WobbleShape producing a generic path outline. Any other outline type would
        // make this cast throw ClassCastException.
        val outline = shape.createOutline(size, layoutDirection, this) as Outline.Generic
        // The fill is drawn before the stroke so the rim stays on top. The dash pattern below is 5
        // dp on and 4 dp off.
        drawPath(outline.path, fill)
        drawPath(
            outline.path, rim,
            style = Stroke(
                width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())) else null
            )
        )
    }
}

/**
 * 小笔记本风浮窗纸页外壳：轻微倾斜 + 左上方贴胶带。
 * header = 图标 + 标题 + 副文 + 收起 ×；content = 正文。
 */
@Composable
private fun OverlayPaper(
    kind: com.cyvador.bubbook.ui.components.sketch.IllustrationKind,
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    content: @Composable () -> Unit
) {
    val palette = LocalAppPalette.current
    val paperShape = remember { RoundedCornerShape(12.dp) }
    // The outer padding leaves room for the shadow and for the tape, which sticks out 10 dp above
    // the page. The whole page is tilted by -0.6 degrees.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = 18.dp, bottom = 14.dp)
            .graphicsLayer { rotationZ = -0.6f },
        contentAlignment = Alignment.TopStart
    ) {
        // The shadow modifier comes before sketchCard, so it is drawn beneath the card's own fill
        // and outline.
        Column(
            Modifier
                .fillMaxWidth()
                .shadow(
                    AppElevation.overlayPanel,
                    paperShape,
                    clip = false,
                    ambientColor = palette.shadow.copy(alpha = if (palette.night) 0.3f else 0.12f),
                    spotColor = palette.shadow.copy(alpha = if (palette.night) 0.35f else 0.18f)
                )
                .sketchCard(palette.bg, palette.ink, wobble = 12.dp, seed = 81)
                .padding(start = 16.dp, end = 12.dp, top = 20.dp, bottom = 10.dp)
        ) {
            // The header row holds the illustration, then a weighted text column that takes the
            // remaining width, then the close button pinned to the right.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Illustration(kind, size = 30.dp)
                Column(Modifier.weight(1f)) {
                    // 标题只占一行，超长以省略号截断。
                    Text(
                        title, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        subtitle,
                        color = palette.ink2,
                        fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // A 32 dp circular tap target that calls onClose. The panels pass
                // service::collapse here.
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .appReleaseClickable(0.9f, onClick = onClose),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Close,
                        stringResource(R.string.action_collapse),
                        tint = palette.ink3,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
            // Caller content goes below the header, inside the same card, padding and tilt.
            content()
        }
        // The tape is declared after the card, so it is drawn over the card's top-left edge. It
        // gets its own -4 degree tilt on top of the page tilt.
        Tape(tapeColor(TapeTone.Mustard), Modifier
            .align(Alignment.TopStart)
            .offset(x = 26.dp, y = (-10).dp)
            .size(width = 70.dp, height = 20.dp)
            .graphicsLayer { rotationZ = -4f })
    }
}

/** 睡眠/散步/自定义浮窗：单环表盘居中 + 打开应用的脚注。 */
@Composable
private fun SegmentOverlayPanel(service: FeedOverlayService, key: String) {
    val model = segmentOverlayModel(key)
    val palette = LocalAppPalette.current
    // Segment rings always pass started = true, so their face depends only on running and the
    // elapsed seconds.
    val face = ringFace(running = model.running, started = true, seconds = model.seconds)
    OverlayPaper(
        kind = model.kind,
        title = model.title,
        subtitle = stringResource(
            if (model.running) R.string.overlay_segment_running else R.string.overlay_segment_paused
        ),
        onClose = service::collapse
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // Tapping the ring asks the service to toggle this key. The two positional arguments
            // are a null and the test tag, and the trailing content lambda is empty.
            TimerRing(
                elapsedText = formatSleepDuration(model.seconds),
                state = face.state,
                caption = stringResource(face.captionRes),
                size = RingSize.Big,
                progress = ringSweep(model.seconds),
                onToggle = { service.toggleSegment(key) },
                null,
                "overlay_ring_segment",
                editTestTag = "overlay_ring_segment_edit"
            ) { }
        }
        // Segment panels show no total. The open-app link passes the key to the service.
        OverlayFoot(totalText = null) { service.goBackToApp(key) }
    }
}

/** 浮窗共用的底栏（可选合计 + 打开应用）。 */
@Composable
private fun OverlayFoot(totalText: String?, onOpenApp: () -> Unit) {
    val palette = LocalAppPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The total label and value appear only when a total is supplied, which the breast panel
        // does and the segment panels do not.
        if (totalText != null) {
            Text(
                stringResource(R.string.record_breast_total_label),
                color = palette.ink2,
                fontSize = 15.sp
            )
            Text(
                totalText,
                style = appNumStyle(22.sp, FontWeight.Medium, palette.ink),
                modifier = Modifier.padding(start = 6.dp)
            )
        }
        // The weighted spacer pushes the open-app link to the far end, with or without a total.
        Spacer(Modifier.weight(1f))
        Text(
            stringResource(R.string.overlay_open_app),
            color = palette.accent,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .appReleaseClickable(onClick = onOpenApp)
                .padding(horizontal = 8.dp, vertical = 10.dp)
        )
    }
}

/**
 * 母乳悬浮球：计时中显示当前侧及其时长，未在计时时显示左右合计。
 */
@Composable
private fun FeedOverlayBall(service: FeedOverlayService) {
    val state by FeedTimer.state.collectAsState()
    // 计时中每 250ms 刷新一次当前时间。
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The feed timer counts as running whenever a side is active, and that flag drives the refresh
    // loop below.
    val running = state.runningSide != null
    LaunchedEffect(running) {
        while (running) {
            nowMs.longValue = System.currentTimeMillis()
            delay(250)
        }
    }
    // Both side totals are recomputed from the current clock on every recomposition.
    val (leftElapsed, rightElapsed) = FeedTimer.snapshot(nowMs.longValue)
    // While LEFT runs, the ball shows the left label and left seconds. With no side running it
    // shows the total label and the sum, for example 300 + 180 = 480 seconds.
    val (sideLabel, sec) = when (state.runningSide) {
        FeedSide.LEFT -> stringResource(R.string.overlay_left) to leftElapsed
        FeedSide.RIGHT -> stringResource(R.string.overlay_right) to rightElapsed
        null -> stringResource(R.string.record_breast_total_label) to leftElapsed + rightElapsed
    }
    // Breast labels are short, so they are not truncated, and the digits are larger at 15 sp.
    TimerOverlayBall(
        service = service,
        key = "breast",
        running = running,
        label = sideLabel,
        value = formatBreastDuration(sec),
        numberSize = 15.sp,
        subLineHeight = 17.sp,
        truncate = false,
        face = overlayBallFace("breast")
    )
}

/** 母乳浮窗：左右单环横排 + 合计 + 打开应用。 */
@Composable
private fun FeedOverlayPanel(service: FeedOverlayService) {
    val state by FeedTimer.state.collectAsState()
    // Same 250 ms clock as the ball, but kept separately, so the ball and the panel each tick on
    // their own schedule.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val running = state.runningSide != null
    LaunchedEffect(running) {
        while (running) {
            nowMs.longValue = System.currentTimeMillis()
            delay(250)
        }
    }
    val (leftElapsed, rightElapsed) = FeedTimer.snapshot(nowMs.longValue)
    // The subtitle tells the user either to tap a card to switch or pause, or to tap to resume,
    // depending on whether a side is running.
    OverlayPaper(
        kind = IllustrationKind.Drop,
        title = stringResource(R.string.copy_breast_timer),
        subtitle = stringResource(
            if (running) R.string.copy_timing_tap_the_card_to_switch_or_pause else R.string.copy_paused_tap_the_card_to_resume
        ),
        onClose = service::collapse
    ) {
        // Left and right mini rings sit evenly spaced in one row.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            OverlayRing(FeedSide.LEFT, leftElapsed, state)
            OverlayRing(FeedSide.RIGHT, rightElapsed, state)
        }
        // The footer total is the plain sum of both sides' elapsed seconds.
        OverlayFoot(totalText = formatBreastDuration(leftElapsed + rightElapsed)) {
            service.goBackToApp("breast")
        }
    }
}

@Composable
private fun OverlayRing(side: FeedSide, seconds: Int, state: FeedTimerState) {
    val palette = LocalAppPalette.current
    // Only the running side gets the running face. Whether the other side shows as started comes
    // from breastSideResumable, using the session state and that side's seconds.
    val face = ringFace(
        running = state.runningSide == side,
        started = breastSideResumable(state.started, state.lastSide, side, seconds),
        seconds = seconds
    )
    val isLeft = side == FeedSide.LEFT
    // A ring tap logs the side and calls toggleOverlayBreast directly, which also handles saving.
    // The content lambda switches the label colour when the ring is drawn inverted.
    TimerRing(
        elapsedText = formatBreastDuration(seconds),
        state = face.state,
        caption = stringResource(face.captionRes),
        size = RingSize.Mini,
        progress = ringSweep(seconds),
        onToggle = {
            AppLog.i(OVERLAY_LOG_TAG, "面板点圈 key=breast side=$side")
            toggleOverlayBreast(side)
        },
        null,
        if (isLeft) "overlay_ring_left" else "overlay_ring_right",
        editTestTag = if (isLeft) "overlay_ring_left_edit" else "overlay_ring_right_edit"
    ) { inverted ->
        Text(
            stringResource(if (isLeft) R.string.overlay_left else R.string.overlay_right),
            color = if (inverted) palette.onAccent else palette.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/** 切换指定悬浮窗计时的状态并按需落库。 */
internal fun toggleOverlaySegment(key: String, nowMs: Long = System.currentTimeMillis()) {
    // Sleep and walk toggle their own timers directly with the same timestamp that is later used
    // for saving.
    if (key == "sleep") sleepTimer.toggle(nowMs) else if (key == "walk") walkTimer.toggle(nowMs)
    else {
        // Only keys with the custom: prefix reach the custom branch. Anything else throws before
        // touching any timer.
        if (!key.startsWith("custom:")) error("未知悬浮窗: $key")
        val value = CustomTimer.state.value
        // The key must match the current custom session's id, so a stale key throws instead of
        // toggling a different custom timer.
        check(overlayKeyCustom(value.customTypeId) == key) { "自定义悬浮窗与会话不一致" }
        // Passes the session's current id, name, icon and colour back in, so toggling keeps the
        // custom timer's identity unchanged.
        CustomTimer.toggle(
            nowMs,
            customTypeId = value.customTypeId,
            name = value.name,
            icon = value.icon,
            color = value.color
        )
    }
    // Saving runs after the toggle, so it reads the timer's new state and uses the same nowMs.
    persistOverlayToggle(key, nowMs)
}

/** 切换母乳指定侧的计时并按需落库。 */
internal fun toggleOverlayBreast(side: FeedSide, nowMs: Long = System.currentTimeMillis()) {
    FeedTimer.toggleSide(side, nowMs)
    // Saves under the "breast" key after the side change, using the same timestamp as the toggle.
    persistOverlayToggle("breast", nowMs)
}

/** 计时状态改变后调用：未开始或未设置 keepOnClose 时不落库。 */
internal fun persistOverlayToggle(key: String, nowMs: Long = System.currentTimeMillis()) {
    // Reads the started and keepOnClose flags from the timer that matches the key. An unknown key
    // throws here in the same way as in the toggle functions.
    val (started, keep) = when (key) {
        "breast" -> FeedTimer.state.value.let { it.started to it.keepOnClose }
        "sleep" -> sleepTimer.state.value.let { it.started to it.keepOnClose }
        "walk" -> walkTimer.state.value.let { it.started to it.keepOnClose }
        else -> {
            if (!key.startsWith("custom:")) error("未知悬浮窗: $key")
            CustomTimer.state.value.let { it.started to it.keepOnClose }
        }
    }
    // Returns without saving unless the session has started and keepOnClose is set.
    if (!shouldPersistOverlayToggle(started = started, keepOnClose = keep)) return
    TimerSessions.persistCurrent(nowMs)
}

/**
 * Both flags must be true. For example, a started session without keepOnClose returns false, and
 * an unstarted one returns false whatever keepOnClose is.
 */
internal fun shouldPersistOverlayToggle(started: Boolean, keepOnClose: Boolean): Boolean {
    return started && keepOnClose
}

/**
 * 悬浮计时的宿主服务：每个要显示的计时入口一只悬浮球（WindowManager 上的 ComposeView），
 * 点球展开面板，拖动后贴边。入口随各计时状态变化增减，没有入口时自行停止。
 */
class FeedOverlayService : Service() {

    /** 一只悬浮球的窗口：视图和它的布局参数。 */
    class BallSlot(val view: View, val params: WindowManager.LayoutParams)

    private lateinit var windowManager: WindowManager
    private val lifecycleOwner = FeedOverlayLifecycleOwner()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val balls = linkedMapOf<String, BallSlot>()
    private var panel: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        lifecycleOwner.attach()
        // Any timer change may add or remove an entry, so the keys are re-read on each one.
        scope.launch {
            combine(FeedTimer.state, sleepTimer.state, walkTimer.state, CustomTimer.state) { _, _, _, _ ->
                LiveTimerLauncher.currentOverlayKeys()
            }.distinctUntilChanged().collect { syncBalls(it) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        syncBalls(LiveTimerLauncher.currentOverlayKeys())
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        collapse()
        balls.values.forEach { windowManager.removeView(it.view) }
        balls.clear()
        lifecycleOwner.destroy()
        super.onDestroy()
    }

    private fun syncBalls(keys: List<String>) {
        if (keys.isEmpty()) {
            stopSelf()
            return
        }
        (balls.keys - keys.toSet()).forEach { key -> balls.remove(key)?.let { windowManager.removeView(it.view) } }
        keys.forEachIndexed { index, key ->
            if (key !in balls) {
                val (screenW, screenH) = screenSizePx()
                val sizePx = ballBoxPx()
                val params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, screenW - sizePx, screenH / 3 + index * sizePx, 0)
                val view = hostView({ false }) { OverlayBall(this, key) }
                windowManager.addView(view, params)
                balls[key] = BallSlot(view, params)
            }
        }
    }

    /** 收起展开的面板。 */
    fun collapse() {
        panel?.let { windowManager.removeView(it) }
        panel = null
    }

    /** 在 [key] 的球旁展开它的面板；点面板外面即收起。 */
    fun expand(key: String) {
        collapse()
        val slot = balls[key] ?: return
        val (screenW, screenH) = screenSizePx()
        val density = resources.displayMetrics.density
        val place = overlayPanelPlacement(
            screenW, screenH, (16 * density).roundToInt(), (320 * density).roundToInt(),
            (220 * density).roundToInt(), slot.params.x.toFloat(), slot.params.y.toFloat(), ballBoxPx(),
        )
        val params = overlayParams(place.width, place.x, place.y, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        val view = hostView({ ev -> if (ev.action == MotionEvent.ACTION_OUTSIDE) { collapse(); true } else false }) {
            OverlayPanel(this, key)
        }
        windowManager.addView(view, params)
        panel = view
    }

    /** 面板上点睡眠/散步/自定义计时圈。 */
    fun toggleSegment(key: String) = toggleOverlaySegment(key)

    /** 收起面板并回到 App，打开该计时所属宝宝的记录页。 */
    fun goBackToApp(key: String) {
        collapse()
        val (type, babyId) = when (key) {
            "breast" -> "breast" to FeedTimer.state.value.sessionBabyId
            "sleep" -> "sleep" to sleepTimer.state.value.sessionBabyId
            "walk" -> "walk" to walkTimer.state.value.sessionBabyId
            else -> "custom" to CustomTimer.state.value.sessionBabyId
        }
        WidgetLaunch.launchRecord(this, type, checkNotNull(babyId) { "悬浮窗计时缺少宝宝" })
    }

    /** 拖动中把球平移 ([dx], [dy]) 像素。 */
    fun moveBallBy(key: String, dx: Float, dy: Float) {
        val slot = balls[key] ?: return
        slot.params.x += dx.roundToInt()
        slot.params.y += dy.roundToInt()
        applySlot(slot)
    }

    /** 松手后把球滑到较近的左/右边。 */
    fun snapBallToEdge(key: String) {
        val slot = balls[key] ?: return
        val (screenW, _) = screenSizePx()
        val width = slot.view.width.takeIf { it > 0 } ?: ballBoxPx()
        val targetX = if (slot.params.x + width / 2f < screenW / 2f) 0f else (screenW - width).toFloat()
        scope.launch { SnapBallToEdgeAnimation(slot.params.x.toFloat(), targetX, slot, this@FeedOverlayService).animate() }
    }

    internal fun applySlot(slot: BallSlot) {
        if (slot.view.isAttachedToWindow) windowManager.updateViewLayout(slot.view, slot.params)
    }

    private fun hostView(onTouch: (MotionEvent) -> Boolean, content: @Composable () -> Unit): View =
        FeedTouchLoggingLayout(this, onTouch).apply {
            setViewTreeLifecycleOwner(lifecycleOwner)
            setViewTreeViewModelStoreOwner(lifecycleOwner)
            setViewTreeSavedStateRegistryOwner(lifecycleOwner)
            addView(ComposeView(this@FeedOverlayService).apply { setContent(content) })
        }

    private fun overlayParams(width: Int, x: Int, y: Int, extraFlags: Int) = WindowManager.LayoutParams(
        width,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or extraFlags,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        this.x = x
        this.y = y
    }

    private fun ballBoxPx(): Int =
        ((BALL_SIZE_DP + BALL_SHADOW_PAD_DP * 2) * resources.displayMetrics.density).roundToInt()

    @Suppress("DEPRECATION")
    private fun screenSizePx(): Pair<Int, Int> {
        val metrics = android.util.DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return overlayScreenSizePx(metrics.widthPixels, metrics.heightPixels, Surface.ROTATION_0)
    }
}
