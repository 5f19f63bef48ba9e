/*
 * Renders one home-screen widget that shows feeding, diaper and sleep tiles for a single bound
 * baby, built on Glance with a per-widget preferences store. provideGlance first loads the bottle
 * and diaper snapshots, the appearance choice, the copy and the baby count with suspend calls.
 * Inside provideContent it then subscribes to flows for the two panels, the latest breast entry,
 * the baby count and the shared feed and sleep timers. On every composition it reads the pending
 * edits, confirmations, stock-warning deadlines, feed-mode override and bottle draft from widget
 * preferences, and drops pending entries that no longer match the panel data. Signed-out, unnamed
 * or unusable panels get only the bottle tile; otherwise ComboLayout arranges the three tiles.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.resolveBottlePreset
import com.cyvador.bubbook.ui.sleep.sleepTimer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import java.util.UUID
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.feed.FeedTimerState

class ComboWidget : GlanceAppWidget() {
    /**
     * Makes currentState<Preferences>() below resolve to this widget instance's own store, which
     * is where every pending, confirm, stock-warning, override and draft value is read from.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition
    /**
     * Responsive mode composes the content once for each size in comboWidgetSizes, so
     * LocalSize.current further down is one of those sizes and the layout mode is chosen per size.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(comboWidgetSizes)

    /**
     * Glance calls this when the host removes the instance; the cleanup is handed to unbindDeleted
     * with the same GlanceId.
     */
    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        unbindDeleted(context, glanceId)
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The numeric id is what the observe flows and the tile contents take, while the GlanceId
        // is used for preference state and for discarding pending entries.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // These loads finish before provideContent, so each collectAsState below starts from real
        // data instead of an empty first frame.
        val initialBottle = loadBottlePanel(context, id)
        val initialDiaper = loadDiaperPanel(context, id)
        val initialChoice = AppearanceStore.choice(context).first()
        val initialCopy = context.forAppLanguage()
        // The count is queried only for a signed-in, bound panel; otherwise it starts at 0, which
        // keeps hasPicker false.
        val initialBabies = if (initialBottle.signedIn && initialBottle.binding != null) {
            BabyRepository(context).getBabies().size
        } else {
            0
        }
        provideContent {
            ProvideWidgetGlance(
                context = context,
                initialChoice = initialChoice,
                initialCopy = initialCopy,
            ) { strings ->
                val tick = glanceTick()
                // remember keeps one flow instance across recompositions; without it each
                // recomposition would build a new flow and restart collection from the initial
                // value.
                val bottle by remember { observeBottlePanel(context, appWidgetId) }
                    .collectAsState(initialBottle)
                val diaper by remember { observeDiaperPanel(context, appWidgetId) }
                    .collectAsState(initialDiaper)
                val bottleBinding = bottle.binding
                val bottleCanUseWidget = bottle.canUseWidget
                // Keyed on binding and canUseWidget, so switching baby or losing access builds a
                // fresh flow; flowOf(null) gives no breast time, leaving feed-mode and
                // last-feeding logic to the bottle data alone.
                val breastLastFlow = remember(bottleBinding, bottleCanUseWidget) {
                    if (!bottle.canUseWidget) {
                        flowOf(null)
                    } else {
                        val repo = TraceRepository(context)
                        // When canUseWidget is true this needs binding to be non-null and a UUID
                        // string, or checkNotNull or UUID.fromString throws.
                        repo.observeLatestBreastEntity(UUID.fromString(checkNotNull(bottle.binding)))
                            .map { it?.time }
                    }
                }
                val breastLastTime by breastLastFlow.collectAsState(null)
                // Unlike the panels, the count is not streamed: the flow emits once, and the tick
                // key makes it re-fetch each time glanceTick changes.
                val babyCount by remember(bottle.signedIn, tick, bottle.binding) {
                    flow {
                        emit(
                            if (!bottle.signedIn || bottle.binding == null) {
                                0
                            } else {
                                BabyRepository(context).getBabies().size
                            },
                        )
                    }
                }.collectAsState(initialBabies)
                // Both timers are shared state flows, so a timer started anywhere else in the
                // process shows up in this widget.
                val timer by FeedTimer.state.collectAsState()
                val sleepTimerState by sleepTimer.state.collectAsState()
                // Only the running side counts, so LEFT running with leftSeconds 120 gives 120,
                // and a stopped timer (runningSide null) gives 0.
                val activeSeconds = when (timer.runningSide) {
                    null -> 0
                    FeedSide.LEFT -> timer.leftSeconds
                    FeedSide.RIGHT -> timer.rightSeconds
                }
                val now = glanceMinuteNow(
                    running = timer.runningSide != null,
                    baseElapsedSec = activeSeconds,
                    runningSinceMs = timer.runningSinceMs,
                )
                // Sleep gets its own clock because its running flag, elapsed seconds and start
                // time are independent of the feed timer.
                val sleepNow = glanceMinuteNow(
                    running = sleepTimerState.running,
                    baseElapsedSec = sleepTimerState.elapsedSec,
                    runningSinceMs = sleepTimerState.runningSinceMs,
                )
                // In the expanded-rows mode the tiles are compact and their actions are hidden,
                // because each one receives showActions = !expanded.
                val expanded = comboWidgetLayoutMode(LocalSize.current.height) == ComboLayoutMode.ExpandedRows
                val widgetPrefs = currentState<Preferences>()
                // The same "bottle" and "diaper" kind strings go to discardInvalidWidgetPending
                // below, so reading and cleanup refer to the same entries.
                val bottlePending = readWidgetPending(widgetPrefs, "bottle")
                val diaperPending = readWidgetPending(widgetPrefs, "diaper")
                val bottleConfirm = readWidgetConfirm(widgetPrefs, "bottle")
                val diaperConfirm = readWidgetConfirm(widgetPrefs, "diaper")
                val bottleStockWarnUntil = readStockWarnUntil(widgetPrefs, "bottle")
                val diaperStockWarnUntil = readStockWarnUntil(widgetPrefs, "diaper")
                // Only the size part of the resolved preset feeds the signature.
                val (_, lastBottleSize) = resolveBottlePreset(bottle.last)
                // The base ties a pending entry to the last trace id (and for bottle the last
                // size); a new trace changes the base, and a pending entry built against the old
                // one is then discarded.
                val bottleBase = bottleBaseSignature(bottle.lastTraceId, lastBottleSize)
                val diaperBase = diaperWidgetBase(diaper.lastTraceId)
                // Drop pending widget state that no longer matches the current panel data.
                discardInvalidWidgetPending(
                    context = context,
                    id = id,
                    kind = "bottle",
                    state = bottlePending,
                    babyId = bottle.binding,
                    base = bottleBase,
                    ready = bottle.canUseWidget,
                )
                // Diaper counts as editable only when it is bound to the same baby as the bottle
                // panel, matching the only case in which the combo shows the diaper tile.
                discardInvalidWidgetPending(
                    context = context,
                    id = id,
                    kind = "diaper",
                    state = diaperPending,
                    babyId = diaper.binding,
                    base = diaperBase,
                    ready = diaper.canUseWidget && bottle.binding == diaper.binding,
                )
                // A single transient clock is derived from every active deadline, with absent
                // entries passed as null, so all tiles judge expiry against the same instant.
                val transientNow = widgetTransientNow(
                    bottlePending?.untilMs,
                    diaperPending?.untilMs,
                    bottleConfirm?.untilMs,
                    diaperConfirm?.untilMs,
                    bottleStockWarnUntil,
                    diaperStockWarnUntil,
                )
                // When this is true no toggle callback is attached, so the feed-mode switch on the
                // tiles does nothing.
                val lockedBreastFeed = comboBreastLocked(timer, bottle.binding)
                // The mode comes from the stored override, the breast lock and which of the bottle
                // and breast times is more recent.
                val comboFeedMode = resolveComboFeedMode(
                    userOverride = comboFeedOverride(widgetPrefs),
                    breastSessionActive = lockedBreastFeed,
                    latestBottleMs = bottle.lastTimeMs,
                    latestBreastMs = breastLastTime,
                )
                val comboToggleAction = if (lockedBreastFeed) {
                    null
                } else {
                    actionRunCallback<ToggleComboFeedAction>(actionParametersOf())
                }
                val widgetCopy = LocalWidgetCopy.current
                val bottleDraft = readBottleDraft(widgetPrefs)
                val uiCopy = UiCopy.from(strings.resources)
                // Held as a lambda so the same configured bottle tile serves both as the fallback
                // view and as the non-breast feeding tile.
                val bottleTile: (@Composable () -> Unit) = {
                    BottleWidgetContent(
                        panel = bottle,
                        draft = bottleDraft,
                        state = bottleConfirm,
                        untilMs = bottleStockWarnUntil,
                        nowMs = transientNow,
                        copy = uiCopy,
                        widgetId = appWidgetId,
                        wide = expanded,
                        dense = true,
                        compactColumn = !expanded,
                        pending = bottlePending,
                        toggle = comboToggleAction,
                    )
                }
                val babyName = bottle.babyName
                // Any missing precondition collapses the widget to the bottle tile alone, which
                // carries its own header and state.
                if (!bottle.signedIn || babyName == null || !bottle.canUseWidget) {
                    bottleTile()
                } else {
                    // lastFeedingMs takes the later of the two times, treating null as 0: bottle
                    // at 5000 with no breast entry gives 5000, and neither gives 0.
                    ComboLayout(
                        wide = expanded,
                        name = babyName,
                        multipleBabies = babyCount > 1,
                        lastFeedMs = maxOf(bottle.lastTimeMs ?: 0L, breastLastTime ?: 0L),
                        feed = {
                            if (comboFeedMode == ComboFeedMode.BREAST) {
                                // canUseWidget is passed as true because this branch only runs
                                // after the check above has confirmed bottle.canUseWidget.
                                BreastWidgetContent(
                                    model = presentBreast(
                                        signedIn = true,
                                        binding = bottle.binding,
                                        babyName = bottle.babyName,
                                        timer = timer,
                                        nowMs = now,
                                        copy = widgetCopy,
                                    ),
                                    enabled = true,
                                    binding = bottle.binding,
                                    appWidgetId = appWidgetId,
                                    dense = true,
                                    stacked = !expanded,
                                    action = comboToggleAction,
                                )
                            } else {
                                bottleTile()
                            }
                        },
                        diaper = {
                            if (diaper.binding == bottle.binding) {
                                // If the diaper panel is bound to another baby, this slot stays
                                // empty rather than showing another child's data.
                                DiaperWidgetContent(
                                    panel = diaper,
                                    confirm = diaperConfirm,
                                    limitMs = diaperStockWarnUntil,
                                    nowMs = transientNow,
                                    widgetId = appWidgetId,
                                    wide = expanded,
                                    dense = true,
                                    compactColumn = !expanded,
                                    pending = diaperPending,
                                )
                            }
                        },
                        sleep = {
                            SleepWidgetContent(
                                model = presentSleep(
                                    signedIn = true,
                                    binding = bottle.binding,
                                    babyName = bottle.babyName,
                                    timer = sleepTimerState,
                                    nowMs = sleepNow,
                                    copy = widgetCopy,
                                ),
                                signedIn = true,
                                binding = bottle.binding,
                                appWidgetId = appWidgetId,
                                wide = expanded,
                                dense = true,
                                compactColumn = !expanded,
                            )
                        },
                    )
                }
            }
        }
    }
}

/*
 * Supplies the sizes, layout choice and shared card frame for a widget that holds three
 * caller-supplied slots: feed, diaper and sleep. comboWidgetSizes lists the only two supported
 * sizes, and comboWidgetLayoutMode accepts exactly those heights, so the two must change together.
 * ComboLayout draws an optional header row and then stacks the three slots vertically when wide,
 * or places them side by side otherwise. The private helpers check whether the feed timer has a
 * started session for a given baby and read a stored feed-mode override from preferences.
 */
/**
 * 喂奶 / 换尿布 / 休眠三合一大组件,可调整为 3 列小组件或 3 行大组件。
 */
internal val comboWidgetSizes = setOf(
    DpSize(250.dp, 110.dp),
    DpSize(250.dp, 180.dp),
)

// 按高度选择布局：110dp 为三列,180dp 为三行,其他高度报错。
internal fun comboWidgetLayoutMode(
    height: Dp,
) = when (height) {
    // Dp equality is exact, so a height such as 111.dp reaches the else branch and error throws
    // IllegalStateException.
    110.dp -> ComboLayoutMode.CompactColumns
    180.dp -> ComboLayoutMode.ExpandedRows
    else -> error("未知三合一小组件高度：$height")
}

/** 该宝宝有已开始的喂奶计时会话时为 true。 */
internal fun comboBreastLocked(timer: FeedTimerState, babyId: String?) =
    babyId != null && timer.sessionBabyId == babyId && timer.started

/**
 * A missing key yields null, while a stored string that names no ComboFeedMode constant makes
 * valueOf throw IllegalArgumentException.
 */
internal fun comboFeedOverride(prefs: Preferences): ComboFeedMode? =
    prefs[comboFeedOverrideKey]?.let(ComboFeedMode::valueOf)

// wide 时最后一次喂奶时间与名称同行显示。
@Composable
internal fun ComboLayout(
    wide: Boolean,
    name: String,
    multipleBabies: Boolean,
    lastFeedMs: Long,
    feed: @Composable () -> Unit,
    diaper: @Composable () -> Unit,
    sleep: @Composable () -> Unit,
) {
    val theme = LocalWidgetGlanceTheme.current
    WidgetCard(contentPadding = 7.dp) {
        // The header shows in wide mode or when there are several babies, so a single baby in
        // compact mode gets no name row and the slots take the full height.
        if (wide || multipleBabies) {
            Row(
                modifier = GlanceModifier.fillMaxWidth()
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name,
                    style = TextStyle(
                        color = ColorProvider(theme.ink),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                )
                // A lastFeedMs of zero or less means there is no time to show; the weighted spacer
                // pushes the time text to the right edge.
                if (wide && lastFeedMs > 0L) {
                    Spacer(GlanceModifier.defaultWeight())
                    Text(
                        text = widgetString(R.string.widget_combo_last_feed, formatWidgetHm(lastFeedMs)),
                        style = TextStyle(
                            color = ColorProvider(theme.ink2),
                            fontSize = 10.sp,
                        ),
                        maxLines = 1,
                    )
                }
            }
            Spacer(GlanceModifier.height(4.dp))
        }
        if (wide) {
            // Equal default weights split the height left after the header and the two 5dp gaps
            // evenly among the three boxes.
            Box(GlanceModifier.defaultWeight().fillMaxWidth()) { feed() }
            Spacer(GlanceModifier.height(5.dp))
            Box(GlanceModifier.defaultWeight().fillMaxWidth()) { diaper() }
            Spacer(GlanceModifier.height(5.dp))
            Box(GlanceModifier.defaultWeight().fillMaxWidth()) { sleep() }
        } else {
            // The row fills the remaining card height, and its three equal-weight boxes share the
            // width left after two 5dp spacers.
            Row(GlanceModifier.defaultWeight().fillMaxWidth()) {
                Box(GlanceModifier.defaultWeight().fillMaxHeight()) { feed() }
                Spacer(GlanceModifier.width(5.dp))
                Box(GlanceModifier.defaultWeight().fillMaxHeight()) { diaper() }
                Spacer(GlanceModifier.width(5.dp))
                Box(GlanceModifier.defaultWeight().fillMaxHeight()) { sleep() }
            }
        }
    }
}
