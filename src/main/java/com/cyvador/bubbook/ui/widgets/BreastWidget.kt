/*
 * Draws a home-screen feeding timer widget from the shared FeedTimer state and the widget's stored
 * baby binding. provideGlance loads its one-time inputs first: the widget id, the initial binding,
 * the appearance choice and the localized context. In composition it then merges the live binding
 * flow with the timer state and picks the running side's seconds and a current time. These pass
 * through presentBreast into BreastWidgetContent, and deleting the widget unbinds it.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.record.FeedSide
import kotlinx.coroutines.flow.first
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.i18n.timerToggleLabelRes
import com.cyvador.bubbook.ui.record.breastSideResumable

/**
 * 哺乳独立长条计时器小部件，显示共享的 [FeedTimer] 状态。
 */
class BreastWidget : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * Glance picks among breastWidgetSizes to match the widget's current size.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(breastWidgetSizes)

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        unbindDeleted(context, glanceId)
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // This is read before composition so it can serve as the binding flow's first value until
        // observeBind emits.
        val initialBind = loadWidgetBindView(context, id)
        // first() takes one snapshot, so appearance changes made later are not seen by this
        // session.
        val prefs = AppearanceStore.choice(context).first()
        val localizedCtx = context.forAppLanguage()
        provideContent {
            ProvideWidgetGlance(context, prefs, localizedCtx) { strings ->
                val state by remember { observeBind(context, appWidgetId) }.collectAsState(initial = initialBind)
                val coordinatorState by FeedTimer.state.collectAsState()
                // With no side running this is 0, and with RIGHT running it is rightSeconds.
                val liveSeconds = when (coordinatorState.runningSide) {
                    FeedSide.LEFT -> coordinatorState.leftSeconds
                    FeedSide.RIGHT -> coordinatorState.rightSeconds
                    null -> 0
                }
                val nowMs = glanceMinuteNow(
                    running = coordinatorState.runningSide != null,
                    baseElapsedSec = liveSeconds,
                    runningSinceMs = coordinatorState.runningSinceMs,
                )
                // strings 变化时重建，按当前语言取串
                val resolve: (Int, Array<out Any>) -> String = remember(strings) {
                    { id, args -> if (args.isEmpty()) strings.getString(id) else strings.getString(id, *args) }
                }
                val model = presentBreast(
                    signedIn = state.signedIn,
                    binding = state.binding,
                    babyName = state.babyName,
                    timer = coordinatorState,
                    nowMs = nowMs,
                    copy = resolve,
                )
                // The binding is passed only when babyName is present, so a binding without a name
                // reaches the content as null.
                BreastWidgetContent(
                    model = model,
                    enabled = state.signedIn,
                    binding = state.binding?.takeIf { state.babyName != null },
                    appWidgetId = appWidgetId,
                )
            }
        }
    }
}

/*
 * Turns sign-in state, widget binding, baby name and the shared feed timer into a BreastModel of
 * display strings, then draws that model as a Glance widget with a left and a right side block.
 * presentBreast runs its blocking checks in order and, for the first one that fails, returns a
 * model with only a subtitle and a message. Otherwise it adds live running time to the stored
 * seconds for each side. BreastWidgetContent reads the rendered size from LocalSize and picks
 * padding and clock size through the width-tier helpers. Each side block fires its own toggle
 * callback.
 */
/**
 * All three sizes share one height. Their widths are the only values breastWidgetWidthTier
 * accepts, so a new size here needs a matching branch there.
 */
internal val breastWidgetSizes = setOf(
    DpSize(110.dp, 110.dp),
    DpSize(180.dp, 110.dp),
    DpSize(250.dp, 110.dp),
)

// Only the declared widget widths are supported; any other width is a configuration error.
fun breastWidgetWidthTier(width: Dp): BreastWidthTier =
    when (width) {
        110.dp -> BreastWidthTier.Compact
        // Both larger widths map to the same tier, so they get the same padding and clock size
        // from the helpers below.
        180.dp, 250.dp -> BreastWidthTier.Wide
        else -> error("亲喂小组件宽度未定义: $width")
    }

/**
 * This goes through the width tier, so it throws for any undeclared width, just as
 * breastWidgetWidthTier does.
 */
internal fun breastSideHorizontalPadding(width: Dp): Dp =
    when (breastWidgetWidthTier(width)) {
        BreastWidthTier.Compact -> 2.dp
        BreastWidthTier.Wide -> 12.dp
    }

internal fun breastClockSize(width: Dp): TextUnit =
    when (breastWidgetWidthTier(width)) {
        BreastWidthTier.Compact -> 11.sp
        BreastWidthTier.Wide -> 22.sp
    }

fun presentBreast(
    signedIn: Boolean,
    binding: String?,
    babyName: String?,
    timer: FeedTimerState,
    nowMs: Long,
    copy: (Int, Array<out Any>) -> String,
): BreastModel {
    // tr packs its varargs into an array and hands it to copy, so string resources with arguments
    // can be formatted.
    fun tr(@StringRes id: Int, vararg args: Any) = copy(id, args)
    // Only the first failing check shows its message, in this order: sign-in, then binding, then
    // baby name, then timer ownership.
    if (!signedIn) return blockedBreast(tr(R.string.common_not_signed_in), tr(R.string.common_login_first))
    if (binding == null) return blockedBreast(tr(R.string.widget_unbound), tr(R.string.common_baby_unavailable))
    if (babyName == null) return blockedBreast(tr(R.string.widget_baby_missing), tr(R.string.common_baby_unavailable))
    // A session that belongs to another baby blocks this widget. A null sessionBabyId passes the
    // check.
    if (timer.sessionBabyId != null && timer.sessionBabyId != binding) {
        return blockedBreast(babyName, tr(R.string.common_timer_other_baby))
    }
    // Live time is added only to the running side. Example: leftSeconds 300, running LEFT since
    // 90,500 ms before nowMs, gives 300 + 90 = 390. A negative elapsed value is clamped to 0.
    val left = timer.leftSeconds + if (timer.runningSide == FeedSide.LEFT) {
        (((nowMs - timer.runningSinceMs) / 1_000L).toInt()).coerceAtLeast(0)
    } else 0
    val right = timer.rightSeconds + if (timer.runningSide == FeedSide.RIGHT) {
        (((nowMs - timer.runningSinceMs) / 1_000L).toInt()).coerceAtLeast(0)
    } else 0
    // These formatters go to formatWidgetMinutes: n is for minutes only, and h is for hours plus
    // minutes.
    val n: (Int) -> String = { tr(R.string.widget_timer_min, it) }
    val h: (Int, Int) -> String = { hh, mm -> tr(R.string.widget_timer_hour_min, hh, mm) }
    return BreastModel(
        subtitle = babyName,
        leftClock = formatWidgetMinutes(left, n, h),
        rightClock = formatWidgetMinutes(right, n, h),
        leftAction = tr(sideActionRes(timer, FeedSide.LEFT, left)),
        rightAction = tr(sideActionRes(timer, FeedSide.RIGHT, right)),
        runningLeft = timer.runningSide == FeedSide.LEFT,
        runningRight = timer.runningSide == FeedSide.RIGHT,
        blocked = null,
    )
}

/**
 * A blocked model has empty clocks and actions. Only a non-null blocked value makes the content
 * show the status text.
 */
private fun blockedBreast(subtitle: String, message: String) = BreastModel(
    subtitle = subtitle,
    leftClock = "",
    rightClock = "",
    leftAction = "",
    rightAction = "",
    runningLeft = false,
    runningRight = false,
    blocked = message,
)

private fun sideActionRes(timer: FeedTimerState, side: FeedSide, sideSeconds: Int): Int =
    timerToggleLabelRes(
        running = timer.runningSide == side,
        resumable = breastSideResumable(timer.started, timer.lastSide, side, sideSeconds),
    )

@Composable
fun BreastWidgetContent(
    model: BreastModel,
    enabled: Boolean,
    binding: String?,
    appWidgetId: Int,
    dense: Boolean = false,
    stacked: Boolean = false,
    action: Action? = null,
) {
    val width = LocalSize.current.width
    // Dense mode skips the width tier, so a dense layout does not throw for a width outside
    // breastWidgetSizes.
    val sidePadding = if (dense) 4.dp else breastSideHorizontalPadding(width)
    val clockSize = if (dense) 13.5.sp else breastClockSize(width)
    // The same open action serves both the header and the blocked status text.
    val open = widgetOpenApp(enabled, binding, appWidgetId, "breast")
    // Dense but not stacked: the header sits beside the side blocks in a single row.
    val wide = dense && !stacked
    val header = @Composable {
        WidgetHeader(
            kind = IllustrationKind.Drop,
            title = widgetString(R.string.record_feed),
            small = if (dense) "" else model.subtitle,
            onTitle = open,
            compact = stacked || wide,
            toggle = action,
        )
    }
    WidgetSurface(dense, wide) {
        // In the wide layout the header normally sits inside the row. A blocked model has no row,
        // so its header is drawn above instead.
        if (!wide || model.blocked != null) header()
        val blocked = model.blocked
        if (blocked != null) {
            WidgetStatusText(blocked, open)
        } else {
            val left: @Composable (GlanceModifier) -> Unit = { modifier ->
                WidgetSideBlock(
                    side = widgetString(R.string.common_left),
                    clock = model.leftClock,
                    actionText = model.leftAction,
                    running = model.runningLeft,
                    action = actionRunCallback<ToggleBreastLeftAction>(),
                    horizontalPadding = sidePadding,
                    modifier = modifier,
                    sideSize = clockSize,
                    dense = dense,
                )
            }
            val right: @Composable (GlanceModifier) -> Unit = { modifier ->
                WidgetSideBlock(
                    side = widgetString(R.string.common_right),
                    clock = model.rightClock,
                    actionText = model.rightAction,
                    running = model.runningRight,
                    action = actionRunCallback<ToggleBreastRightAction>(),
                    horizontalPadding = sidePadding,
                    modifier = modifier,
                    sideSize = clockSize,
                    dense = dense,
                )
            }
            if (!wide) Spacer(GlanceModifier.height(if (dense) 4.dp else 6.dp))
            if (stacked) {
                // When stacked, the two sides split the remaining height equally by weight, with a
                // 4dp gap between them.
                left(GlanceModifier.defaultWeight().fillMaxWidth())
                Spacer(GlanceModifier.height(4.dp))
                right(GlanceModifier.defaultWeight().fillMaxWidth())
            } else {
                Row(
                    modifier = GlanceModifier.defaultWeight().fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (wide) {
                        // The header sits in a fixed 92dp box, so the two weighted side blocks
                        // split the rest of the row width equally.
                        Box(GlanceModifier.width(92.dp)) { header() }
                        Spacer(GlanceModifier.width(6.dp))
                    }
                    left(GlanceModifier.defaultWeight().fillMaxHeight())
                    Spacer(GlanceModifier.width(if (dense) 4.dp else 6.dp))
                    right(GlanceModifier.defaultWeight().fillMaxHeight())
                }
            }
        }
    }
}
