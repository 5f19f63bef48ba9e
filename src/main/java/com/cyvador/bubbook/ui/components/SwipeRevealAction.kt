/*
 * Wraps a row or card so that dragging it left slides the content aside and shows one
 * danger-coloured action behind it. One AnchoredDraggableState with two anchors, Rest at 0 and
 * Armed at minus the action width, drives the whole component. The anchors are registered from the
 * measured size, and the content layer is moved by the state's offset. The action layer becomes
 * visible once the offset passes -1px, and settleToAnchor picks where a drag ends. Tapping the
 * action runs the callback and then animates back to Rest, and a changed collapse signal, such as
 * the scroll epoch, also returns an armed item to Rest.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.gestures.snapTo
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.AppRadius
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

// 拖过 Rest→Armed 距离的这一比例即落 Armed。
private const val ArmedThresholdFraction = 0.65f
// 水平占优比 2:1。
private const val HorizontalDominance = 2f
// 横向起步的最小位移（不小于 touchSlop）。
private val MinHorizontalStart = 18.dp
/**
 * Default clip shape for the rounded variant; it is also the default for the shape parameter.
 */
private val CardShape = RoundedCornerShape(AppRadius.card)
/**
 * In flat mode this fixed width is both the action column's width and the distance to the Armed
 * anchor.
 */
private val FlatActionWidth = 92.dp

/**
 * 列表每开始一次滚动，返回值加一；可作为 [SwipeRevealAction] 的 collapseSignal。
 */
@Composable
fun rememberSwipeCollapseEpoch(listState: LazyListState): Int {
    // derivedStateOf means this composable recomposes only when scrolling starts or stops, not on
    // every scroll delta.
    val isScrolling by remember { derivedStateOf { listState.isScrollInProgress } }
    return rememberScrollEpoch(isScrolling)
}

/**
 * Same as the LazyListState overload, but it watches a plain ScrollState.
 */
@Composable
fun rememberSwipeCollapseEpoch(scrollState: ScrollState): Int {
    val isScrolling by remember { derivedStateOf { scrollState.isScrollInProgress } }
    return rememberScrollEpoch(isScrolling)
}

/** 每次进入滚动状态时自增。 */
@Composable
private fun rememberScrollEpoch(isScrolling: Boolean): Int {
    // The counter is remembered outside the effect, so it survives each restart of LaunchedEffect.
    val epoch = remember { mutableIntStateOf(0) }
    // The effect is keyed on the flag, so it runs once per flip. Only a false-to-true flip
    // increments, and a composition that starts while already scrolling counts once.
    LaunchedEffect(isScrolling) {
        if (isScrolling) epoch.intValue++
    }
    // Reading intValue here makes the caller recompose whenever the epoch changes.
    return epoch.intValue
}

/**
 * 档位二次分类：从 Rest 拖过 [ArmedThresholdFraction] 的距离落 Armed，否则落 Rest，
 * 用 [AppMotion.spatialDefault]。锚点未注册或位置未知时什么都不做。
 */
internal suspend fun settleToAnchor(state: AnchoredDraggableState<SwipeAnchor>, reduced: Boolean) {
    // positionOf returns NaN for an anchor that has not been registered yet, which the next guard
    // relies on.
    val rest = state.anchors.positionOf(SwipeAnchor.Rest)
    val armed = state.anchors.positionOf(SwipeAnchor.Armed)
    // requireOffset would throw while the offset is still NaN, so both anchors and the offset are
    // checked first.
    if (rest.isNaN() || armed.isNaN() || state.offset.isNaN()) return
    val position = state.requireOffset()
    // The threshold is 65% of the way from Rest toward Armed. With Rest 0 and Armed -92, it is 0 -
    // 92 × 0.65 = -59.8. A release at -60 lands Armed, and one at -50 returns to Rest.
    val threshold = rest - (rest - armed) * ArmedThresholdFraction
    val target = if (position <= threshold) SwipeAnchor.Armed else SwipeAnchor.Rest
    // The same motion spec, with the reduced-motion flag passed through, is used for every
    // transition in this file.
    val spec = AppMotion.spec(reduced, AppMotion.spatialDefault<Float>())
    // 已停在目标档位上：直接 snapTo，不再播动画。
    if (state.currentValue == target && abs(position - state.anchors.positionOf(target)) < 0.5f) {
        state.snapTo(target)
    } else {
        state.animateTo(target, spec)
    }
}

/**
 * 内容层的横向拖动手势；起步距离取 touchSlop 与 [MinHorizontalStart] 的较大者。
 */
private fun Modifier.armWhenHorizontal(
    state: AnchoredDraggableState<SwipeAnchor>,
    reduced: Boolean,
): Modifier = pointerInput(state, reduced) {
    // Both distances are in pixels. For example, a slop of 8px against 18dp at density 2 (36px)
    // gives an engage distance of 36px.
    val slop = viewConfiguration.touchSlop
    val engage = maxOf(slop, MinHorizontalStart.toPx())
    // coroutineScope gives trackHorizontalDrag a scope tied to this pointerInput block. The block
    // restarts when the state or the reduced flag changes, because both are keys.
    coroutineScope {
        trackHorizontalDrag(state, reduced, slop, engage)
    }
}

/**
 * Composable that hosts the swipe-to-reveal behaviour. The action layer is drawn first and the
 * offset content layer is drawn on top of it.
 */
@Composable
fun SwipeRevealAction(
    actionIcon: ImageVector,
    actionContentDescription: String,
    actionTestTag: String,
    onTriggered: () -> Unit,
    onContentClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    shape: Shape = CardShape,
    clipContent: Boolean = true,
    flat: Boolean = true,
    contentText: String? = null,
    collapseSignal: Int = 0,
    contentModifier: (@Composable (offsetPx: Float) -> Modifier)? = null,
    content: @Composable () -> Unit,
) {
    // 平底模式底圈显示文字，缺省取 swipe_delete 文案；圆角模式只画图标。
    val label = if (flat) {
        contentText ?: stringResource(R.string.swipe_delete)
    } else {
        // Only the flat layout has room for a label, so passing text in rounded mode fails
        // immediately.
        check(contentText == null) { "圆角左滑不写文字" }
        null
    }
    val palette = LocalAppPalette.current
    val density = LocalDensity.current
    val reduced = LocalReducedMotion.current
    val scope = rememberCoroutineScope()
    // The state is remembered without keys and starts with no anchors. Its offset stays NaN until
    // onSizeChanged registers them.
    val state = remember {
        AnchoredDraggableState(SwipeAnchor.Rest, { it * ArmedThresholdFraction }, { Float.POSITIVE_INFINITY }, AppMotion.spatialDefault(), exponentialDecay())
    }
    // 锚点注册前 state.offset 是 NaN，先不消费。
    val anchorsReady = remember { mutableStateOf(false) }
    // This starts equal to the first signal, so the initial value never collapses anything; only
    // later changes do.
    val seenCollapse = remember { mutableIntStateOf(collapseSignal) }
    // fire() is captured by click modifiers, so it reads the callback through this updated state
    // to always call the latest one.
    val currentOnTriggered by rememberUpdatedState(onTriggered)
    LaunchedEffect(state, anchorsReady.value, reduced, collapseSignal) {
        // This returns early without recording the signal. A change that arrives before the
        // anchors exist is therefore applied when anchorsReady flips and the effect restarts.
        if (!anchorsReady.value) return@LaunchedEffect
        if (collapseSignal != seenCollapse.intValue) {
            seenCollapse.intValue = collapseSignal
            // 只在已展开或正在展开时收起。
            if (state.settledValue == SwipeAnchor.Armed || state.currentValue == SwipeAnchor.Armed) {
                state.animateTo(SwipeAnchor.Rest, AppMotion.spec(reduced, AppMotion.spatialDefault()))
            }
        }
    }
    // 底圈按钮只在已停稳于 Armed 时可点。
    val offset = if (state.offset.isNaN()) 0f else state.offset
    // settledValue changes only when movement finishes, so armed stays false during a drag or
    // animation, and the action is not clickable then.
    val armed = anchorsReady.value && !state.offset.isNaN() && state.settledValue == SwipeAnchor.Armed

    fun collapse() {
        // collapse returns immediately; the animation runs in the remembered composition scope.
        scope.launch {
            state.animateTo(SwipeAnchor.Rest, AppMotion.spec(reduced, AppMotion.spatialDefault()))
        }
    }

    // The callback runs before the collapse animation starts, not after it ends.
    fun fire() {
        currentOnTriggered()
        collapse()
    }

    val buttonTap = Modifier
        .testTag("${actionTestTag}_button")
        .semantics(mergeDescendants = false) { contentDescription = actionContentDescription }
        .appClickable(armed, pressScale = 0.92f) {
            fire()
        }

    // 未展开时点内容走 onContentClick；展开后点内容收起。
    val contentTap: () -> Unit = {
        if (armed) collapse() else onContentClick()
    }
    // 有长按回调时用组合点击，展开期间不响应长按。
    val contentClick = if (onLongClick != null) {
        // armed is captured at composition, so while the item is open a tap collapses it and a
        // long press is ignored.
        Modifier.appCombinedClickable(
            onClick = contentTap,
            onLongClick = { if (!armed) onLongClick() },
        )
    } else {
        Modifier.appClickable(onClick = contentTap)
    }

    val edge = when {
        // 平底：直接裁到自身边界。
        flat -> Modifier.clipToBounds()
        // 圆角：四周外扩 12dp 裁剪；左滑露出底圈后左缘收回到自身边界。
        clipContent -> Modifier.drawWithContent {
            // The 12dp margin lets content draw slightly outside the box, for example a shadow,
            // while closed. Once the offset passes -1px, the left side is clipped at 0 so the
            // sliding content does not overlap neighbours.
            val inset = 12.dp.toPx()
            val reveal = if (state.offset.isNaN()) 0f else state.offset
            val left = if (reveal < -1f) 0f else -inset
            clipRect(
                left = left,
                top = -inset,
                right = size.width + inset,
                bottom = size.height + inset,
                clipOp = ClipOp.Intersect,
            ) {
                this@drawWithContent.drawContent()
            }
        }
        else -> Modifier
    }

    Box(
        modifier
            .fillMaxWidth()
            .testTag(actionTestTag)
            // 锚点宽度：平底固定 FlatActionWidth；圆角取宽度的 40%，限制在 72–96dp。
            .onSizeChanged { size ->
                val width = with(density) {
                    // Rounded-mode example at density 1: a width of 200 gives 80, which stays 80.
                    // A width of 300 gives 120, which is clamped to 96.
                    if (flat) FlatActionWidth.toPx()
                    else (size.width * 0.4f).coerceIn(72.dp.toPx(), 96.dp.toPx())
                }
                // This runs again on every size change, so the Armed distance follows the current
                // width.
                state.updateAnchors(
                    DraggableAnchors {
                        SwipeAnchor.Rest at 0f
                        // The Armed anchor is negative because the content slides left to uncover
                        // the action at the right edge.
                        SwipeAnchor.Armed at -width
                    },
                )
                // Setting this flag restarts the collapse effect and enables the armed
                // calculation.
                anchorsReady.value = true
            }
            .then(edge),
    ) {
        if (flat) {
            // 平底：右侧固定宽度的底圈，图标加文字，拖开后才显示。
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = if (offset < -1f) 1f else 0f },
            ) {
                // The column fills the height at the right edge, exactly under the area the
                // content uncovers at the Armed anchor.
                Column(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(FlatActionWidth)
                        .background(palette.danger)
                        .then(buttonTap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                ) {
                    // The icon has no description of its own because buttonTap already sets the
                    // accessibility description on the column.
                    Icon(actionIcon, contentDescription = null, Modifier.size(18.dp), tint = palette.onAccent)
                    Text(
                        label!!,
                        color = palette.onAccent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 14.sp,
                        style = TextStyle(
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                            lineHeightStyle = LineHeightStyle(
                                alignment = LineHeightStyle.Alignment.Center,
                                trim = LineHeightStyle.Trim.Both,
                            ),
                        ),
                    )
                }
            }
        } else {
            // 圆角卡：底圈铺满并按 shape 裁切，图标贴右侧，拖开后才显示。
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = if (offset < -1f) 1f else 0f }
                    .clip(shape)
                    .background(palette.danger)
                    .then(buttonTap),
            ) {
                // The rounded layer fills the whole card, so the icon is padded 20dp from the
                // right edge to sit inside the uncovered area.
                Icon(
                    actionIcon,
                    contentDescription = null,
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 20.dp)
                        .size(24.dp),
                    tint = Color.White,
                )
            }
        }
        // contentModifier：随拖动位移附加到内容层的修饰。
        val contentMod = contentModifier?.invoke(offset) ?: Modifier
        // The offset is rounded to whole pixels; for example, -59.6 becomes -60.
        val anchored = Modifier
            .fillMaxSize()
            .offset { IntOffset(offset.roundToInt(), 0) }
            .then(contentMod)
        // The click and drag modifiers follow the offset, so the touch area moves with the visible
        // content.
        Box(anchored.then(contentClick).armWhenHorizontal(state, reduced)) { content() }
    }
}

/**
 * Compose 1.7's AnchoredDraggableState.animateTo takes its spec from the state; this one takes the
 * spec per call, as the callers above do.
 */
private suspend fun <T> AnchoredDraggableState<T>.animateTo(targetValue: T, animationSpec: AnimationSpec<Float>) =
    anchoredDrag(targetValue) { anchors, latestTarget ->
        val target = anchors.positionOf(latestTarget)
        if (!target.isNaN()) {
            animate(if (offset.isNaN()) target else offset, target, animationSpec = animationSpec) { value, _ -> dragTo(value) }
        }
    }
