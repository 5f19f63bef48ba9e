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
        val initialCopy = forAppLanguage(context)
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
                choice = initialChoice,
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
                    elapsedSeconds = activeSeconds,
                    runningSinceMs = timer.runningSinceMs,
                )
                // Sleep gets its own clock because its running flag, elapsed seconds and start
                // time are independent of the feed timer.
                val sleepNow = glanceMinuteNow(
                    running = sleepTimerState.running,
                    elapsedSeconds = sleepTimerState.elapsedSec,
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
                    glanceId = id,
                    kind = "bottle",
                    pending = bottlePending,
                    currentBinding = bottle.binding,
                    currentBase = bottleBase,
                    currentlyEditable = bottle.canUseWidget,
                )
                // Diaper counts as editable only when it is bound to the same baby as the bottle
                // panel, matching the only case in which the combo shows the diaper tile.
                discardInvalidWidgetPending(
                    context = context,
                    glanceId = id,
                    kind = "diaper",
                    pending = diaperPending,
                    currentBinding = diaper.binding,
                    currentBase = diaperBase,
                    currentlyEditable = diaper.canUseWidget && bottle.binding == diaper.binding,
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
                    override = comboFeedOverride(widgetPrefs),
                    lockedBreast = lockedBreastFeed,
                    bottleLastMs = bottle.lastTimeMs,
                    breastLastMs = breastLastTime,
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
                        snapshot = bottle,
                        draft = bottleDraft,
                        pendingAction = bottleConfirm,
                        stockWarnUntil = bottleStockWarnUntil,
                        transientNow = transientNow,
                        copy = uiCopy,
                        appWidgetId = appWidgetId,
                        compact = expanded,
                        showHeader = true,
                        showActions = !expanded,
                        pending = bottlePending,
                        onToggleFeedMode = comboToggleAction,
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
                        expanded = expanded,
                        babyName = babyName,
                        hasPicker = babyCount > 1,
                        lastFeedingMs = maxOf(bottle.lastTimeMs ?: 0L, breastLastTime ?: 0L),
                        feedingTile = {
                            if (comboFeedMode == ComboFeedMode.BREAST) {
                                // canUseWidget is passed as true because this branch only runs
                                // after the check above has confirmed bottle.canUseWidget.
                                BreastWidgetContent(
                                    snapshot = presentBreast(
                                        canUseWidget = true,
                                        binding = bottle.binding,
                                        babyName = bottle.babyName,
                                        timer = timer,
                                        nowMs = now,
                                        strings = widgetCopy,
                                    ),
                                    canUseWidget = true,
                                    binding = bottle.binding,
                                    appWidgetId = appWidgetId,
                                    showHeader = true,
                                    showActions = !expanded,
                                    onToggleFeedMode = comboToggleAction,
                                )
                            } else {
                                bottleTile()
                            }
                        },
                        diaperTile = {
                            if (diaper.binding == bottle.binding) {
                                // If the diaper panel is bound to another baby, this slot stays
                                // empty rather than showing another child's data.
                                DiaperWidgetContent(
                                    snapshot = diaper,
                                    pendingAction = diaperConfirm,
                                    stockWarnUntil = diaperStockWarnUntil,
                                    transientNow = transientNow,
                                    appWidgetId = appWidgetId,
                                    compact = expanded,
                                    showHeader = true,
                                    showActions = !expanded,
                                    pending = diaperPending,
                                )
                            }
                        },
                        sleepTile = {
                            SleepWidgetContent(
                                snapshot = presentSleep(
                                    canUseWidget = true,
                                    binding = bottle.binding,
                                    babyName = bottle.babyName,
                                    timer = sleepTimerState,
                                    nowMs = sleepNow,
                                    strings = widgetCopy,
                                ),
                                canUseWidget = true,
                                binding = bottle.binding,
                                appWidgetId = appWidgetId,
                                compact = expanded,
                                showHeader = true,
                                showActions = !expanded,
                            )
                        },
                    )
                }
            }
        }
    }
}
