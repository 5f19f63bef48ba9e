/*
 * Renders the diaper home-screen widget with Glance. Before composing, it loads a panel snapshot,
 * the appearance choice and a language-localized context. Inside the content it observes a panel
 * flow keyed by the app widget id, and reads confirm, stock-warning and pending entries stored
 * under kind "diaper" in the widget's Preferences state. Pending entries are checked against the
 * panel's binding, base and canUse flag before rendering. Deleting the widget runs unbindDeleted.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.i18n.diaperTypeLabelRes

/** The diaper home-screen widget. */
class DiaperWidget : GlanceAppWidget() {

    /**
     * Backs currentState<Preferences>() below, so writes to this store recompose the content.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * Glance composes the content once for each size in singleWidgetSizes.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(singleWidgetSizes)

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        unbindDeleted(context, glanceId)
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The integer id keys the panel flow and goes to the content as appWidgetId.
        val gmId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // This snapshot is the initial value for collectAsState, so the first frame shows data
        // without waiting for the flow's first emission.
        val first = loadDiaperPanel(context, id)
        // first() takes one value, so later appearance changes show only after provideGlance runs
        // again.
        val choice = AppearanceStore.choice(context).first()
        // Context localized to the app's chosen language, used for widget texts
        val copyContext = context.forAppLanguage()
        provideContent {
            ProvideWidgetGlance(context, choice, copyContext) {
                glanceTick()
                // remember keeps one flow across recompositions; without it, each recomposition
                // would start a new collection.
                val panelFlow = remember { observeDiaperPanel(context, gmId) }
                val panel by panelFlow.collectAsState(first)
                val prefs = currentState<Preferences>()
                val confirmed = readWidgetConfirm(prefs, "diaper")
                val warned = readStockWarnUntil(prefs, "diaper")
                val pending = readWidgetPending(prefs, "diaper")
                discardInvalidWidgetPending(
                    context = context,
                    id = id,
                    kind = "diaper",
                    state = pending,
                    babyId = panel.binding,
                    base = diaperWidgetBase(panel.lastTraceId),
                    ready = panel.canUseWidget,
                )
                DiaperWidgetContent(
                    panel = panel,
                    confirm = confirmed,
                    limitMs = warned,
                    nowMs = widgetTransientNow(confirmed?.untilMs, pending?.untilMs, warned),
                    widgetId = gmId,
                    pending = pending,
                )
            }
        }
    }
}

/*
 * Renders the diaper home-screen widget with Glance. DiaperWidgetContent first checks the panel
 * and shows a notice card when the user is signed out, the baby is unavailable or the widget is
 * locked. Otherwise it chooses one body, in this order: an undo confirmation, a pending body, a
 * single inline row when dense and wide, or a split view with a summary on the left and actions on
 * the right. While nowMs is before limitMs, the summary becomes a stock-short hint and the
 * quick-log pills become an open-form button. DiaperChoices lays out the pee, poop and mixed
 * pills, and each pill fires its own run-callback action.
 */
/**
 * Draws the whole widget from panel data, the optional confirm and pending states, and the current
 * time. By default wide comes from the current Glance size through singleWidgetWide. The dense and
 * compactColumn flags shrink text, heights and spacing, and together with wide they decide which
 * layout branch runs.
 */
@Composable
fun DiaperWidgetContent(
    panel: DiaperPanelData,
    confirm: WidgetConfirmState?,
    limitMs: Long,
    nowMs: Long,
    widgetId: Int,
    wide: Boolean = singleWidgetWide(LocalSize.current.width),
    dense: Boolean = false,
    compactColumn: Boolean = false,
    pending: WidgetPendingState? = null,
) {
    val t = LocalWidgetGlanceTheme.current
    // Locked needs a signed-in user and a known baby name, so a signed-out user or a missing baby
    // takes priority over the locked notice.
    val locked = panel.signedIn && panel.babyName != null && !panel.canUseWidget
    // The first matching case wins. For example, a signed-out panel whose binding is also null
    // shows the login-first notice.
    val notice = when {
        !panel.signedIn -> widgetString(R.string.common_login_first)
        panel.binding == null -> widgetString(R.string.common_baby_unavailable)
        panel.babyName == null -> widgetString(R.string.common_baby_unavailable)
        locked -> widgetString(R.string.widget_locked)
        else -> null
    }
    if (notice != null) {
        // The subtitle follows the same order as the notice. The else branch is reached only when
        // locked, and the baby name is known to be non-null there.
        val sub = when {
            !panel.signedIn -> widgetString(R.string.common_not_signed_in)
            panel.binding == null -> widgetString(R.string.widget_config_need_baby)
            panel.babyName == null -> widgetString(R.string.common_baby_unavailable)
            else -> panel.babyName
        }
        // A locked widget starts MainActivity directly. The other notice cases go through
        // widgetOpenApp with a null binding.
        val openAction = if (locked) {
            actionStartActivity<MainActivity>()
        } else {
            widgetOpenApp(
                configured = panel.signedIn,
                babyId = null,
                appWidgetId = widgetId,
                kind = "diaper",
            )
        }
        WidgetCard {
            WidgetHeader(IllustrationKind.Diaper, widgetString(R.string.record_short_diaper), sub, onTitle = openAction)
            WidgetStatusText(notice, openAction)
        }
        // Returning here means the record layout below always runs with a binding and a baby name
        // present.
        return
    }
    // For example, with limitMs = 5000 and nowMs = 4000 this is true, and the hint, warning colour
    // and open-form button replace the normal summary and pills.
    val stockShort = nowMs < limitMs
    // A pending state counts only if isActive accepts the current time, this binding and the base
    // derived from lastTraceId. Otherwise the widget acts as if nothing is pending.
    val activePending = pending?.takeIf { it.isActive(nowMs, panel.binding, diaperWidgetBase(panel.lastTraceId)) }
    // A confirmation for a different baby, or one that is no longer active, is ignored. When both
    // are active, the confirmation wins over pending at the body selection below.
    val activeConfirm = confirm?.takeIf { it.babyId == panel.binding && it.isActive(nowMs) }
    // Unlike the notice path, this action carries the real binding and the stock-short flag.
    val openAction = widgetOpenApp(
        configured = panel.signedIn,
        babyId = panel.binding,
        appWidgetId = widgetId,
        kind = "diaper",
        stockShort = stockShort,
    )
    // Dense and wide together use the single-row layout with the heading inline.
    val split = dense && wide

    // The heading is held as a lambda so it is drawn only when the layout is not split. In the
    // compact expression, && binds tighter than ||. Dense mode passes an empty subtitle so the
    // baby name is hidden.
    val heading: @Composable () -> Unit = {
        WidgetHeader(
            IllustrationKind.Diaper,
            widgetString(if (activePending != null) R.string.widget_pending else R.string.record_short_diaper),
            if (dense) "" else (panel.babyName ?: ""),
            onTitle = openAction,
            compact = compactColumn || split && (activeConfirm != null || activePending != null),
            confirm = activeConfirm != null,
        )
    }

    val last = panel.last
    val lastTimeMs = panel.lastTimeMs
    // A summary needs both the last record and its time. Compact columns show only the time, while
    // other layouts add the diaper type label. Without either value, the empty-state text is
    // shown.
    val summary = if (last != null && lastTimeMs != null) {
        if (compactColumn) {
            widgetString(R.string.widget_combo_last_diaper, formatWidgetHm(lastTimeMs))
        } else {
            widgetString(
                R.string.widget_last_diaper_summary,
                widgetString(diaperTypeLabelRes(last.diaperType)),
                formatWidgetHm(lastTimeMs),
            )
        }
    } else {
        widgetString(R.string.widget_diaper_empty)
    }

    // The surface receives split as its wide flag, so a wide but non-dense widget still gets the
    // non-wide surface.
    WidgetSurface(combo = dense, expanded = split, confirm = activeConfirm != null, pending = activePending != null) {
        // In split mode the inline row draws its own label, so the separate heading is skipped in
        // every body.
        if (!split) {
            heading()
        }
        if (activeConfirm != null) {
            WidgetConfirmBody(
                headline = activeConfirm.headline,
                detail = activeConfirm.detail,
                undoText = widgetString(R.string.widget_undo),
                onUndo = actionRunCallback<UndoDiaperLogAction>(
                    actionParametersOf(widgetPendingId to activeConfirm.traceId)
                ),
                onOpen = openAction,
                wide = wide,
                dense = dense,
            )
        } else if (activePending != null) {
            WidgetPendingBody(activePending, kind = "diaper", wide = wide, dense = dense)
        } else if (split) {
            // Single-row layout: a weighted, clickable label area takes the leftover width, and a
            // fixed-width action area sits on the right.
            Row(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = GlanceModifier.defaultWeight().clickable(openAction),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WidgetIllustration(IllustrationKind.Diaper, false, 18.dp)
                    Spacer(GlanceModifier.width(5.dp))
                    Column {
                        Box(
                            modifier = GlanceModifier
                                .cornerRadius(3.dp)
                                .background(t.tape)
                                .padding(horizontal = 3.dp),
                        ) {
                            Text(
                                widgetString(R.string.record_short_diaper),
                                style = TextStyle(color = ColorProvider(t.ink), fontSize = 10.sp, fontWeight = FontWeight.Bold),
                                maxLines = 1,
                            )
                        }
                        Spacer(GlanceModifier.height(1.dp))
                        // When stock is short, the hint replaces the summary and is drawn bold in
                        // the warning colour.
                        Text(
                            if (stockShort) widgetString(R.string.widget_stock_short_hint) else summary,
                            style = TextStyle(
                                color = ColorProvider(if (stockShort) t.warnText else t.ink2),
                                fontSize = 10.sp,
                                fontWeight = if (stockShort) FontWeight.Bold else FontWeight.Normal,
                            ),
                            maxLines = 1,
                        )
                    }
                }
                Spacer(GlanceModifier.width(6.dp))
                // When stock is short, one open-form button replaces the quick-log pills.
                if (stockShort) {
                    WidgetButton(
                        text = widgetString(R.string.widget_open_form_stock_short), onClick = openAction, paper = false,
                        height = 38.dp, small = true,
                        modifier = GlanceModifier.width(102.dp),
                    )
                } else {
                    // A fixed 168dp box holds all three pills in one compact row.
                    Box(modifier = GlanceModifier.width(168.dp)) {
                        DiaperChoices(stacked = false, compact = true, wide = true)
                    }
                }
            }
        } else {
            // Split view: the left side holds the clickable summary, and the right side holds
            // either the stock-short button or the pills.
            WidgetSplit(
                wide = wide,
                summary = {
                    Column(
                        modifier = GlanceModifier.fillMaxWidth().clickable(openAction),
                        horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
                    ) {
                        // Colour priority is warning when stock is short, then ink2 for compact
                        // columns, otherwise ink. The hint may wrap to two lines, while the
                        // summary stays on one.
                        Text(
                            if (stockShort) widgetString(R.string.widget_stock_short_hint) else summary,
                            style = TextStyle(
                                color = ColorProvider(
                                    when {
                                        stockShort -> t.warnText
                                        compactColumn -> t.ink2
                                        else -> t.ink
                                    }
                                ),
                                fontSize = if (compactColumn) 11.sp else 13.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = if (wide) TextAlign.Start else TextAlign.Center,
                            ),
                            maxLines = if (stockShort) 2 else 1,
                        )
                        // The today count is dropped in dense mode and while the stock hint is
                        // showing.
                        if (!dense && !stockShort) {
                            Spacer(GlanceModifier.height(2.dp))
                            Text(
                                widgetString(R.string.widget_today_count, panel.todayCount),
                                style = TextStyle(
                                    color = ColorProvider(t.ink2),
                                    fontSize = 10.5.sp,
                                    textAlign = if (wide) TextAlign.Start else TextAlign.Center,
                                ),
                                maxLines = 1,
                            )
                        }
                    }
                },
                actions = {
                    if (stockShort) {
                        // The button is 116dp wide in wide layouts and fills the width otherwise.
                        // It is 34dp tall in compact columns and 42dp otherwise.
                        WidgetButton(
                            text = widgetString(R.string.widget_open_form_stock_short), onClick = openAction, paper = false,
                            height = if (compactColumn) 34.dp else 42.dp,
                            small = dense, modifier = if (wide) {
                                GlanceModifier.width(116.dp)
                            } else {
                                GlanceModifier.fillMaxWidth()
                            },
                        )
                    } else if (wide) {
                        // Wide non-dense layouts put the three pills in one non-compact row inside
                        // a 184dp box.
                        Box(modifier = GlanceModifier.width(184.dp)) {
                            DiaperChoices(stacked = false, compact = false, wide = true)
                        }
                    } else {
                        // Narrow layouts stack the pills, with pee and poop on one row and mixed
                        // below. They become compact only when dense.
                        DiaperChoices(stacked = true, compact = dense, wide = false)
                    }
                },
            )
        }
    }
}

/**
 * Lays out the three quick-log pills. Stacked puts mixed on its own full-width row, and otherwise
 * all three share one row.
 */
@Composable
private fun DiaperChoices(stacked: Boolean, compact: Boolean, wide: Boolean) {
    // The first match sets the pill height. For example, stacked, compact and narrow gives 31dp,
    // while compact and wide gives 38dp because wide is checked first.
    val h = when {
        wide -> 38.dp
        compact -> 31.dp
        !stacked -> 38.dp
        else -> 36.dp
    }
    // The narrower 4dp gap applies only to compact narrow pills, so the compact wide call in the
    // single row still uses 6dp. rowGap is used only when stacked.
    val gap = if (compact && !wide) 4.dp else 6.dp
    val rowGap = if (compact) 4.dp else 5.dp
    Column(modifier = GlanceModifier.fillMaxWidth()) {
        // Each pill uses defaultWeight, so the pills split the row width equally.
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            WidgetChoicePill(widgetString(R.string.diaper_pee), actionRunCallback<LogDiaperPeeAction>(), GlanceModifier.defaultWeight(), h, compact)
            Spacer(GlanceModifier.width(gap))
            WidgetChoicePill(widgetString(R.string.diaper_poop), actionRunCallback<LogDiaperPoopAction>(), GlanceModifier.defaultWeight(), h, compact)
            if (!stacked) {
                Spacer(GlanceModifier.width(gap))
                WidgetChoicePill(widgetString(R.string.diaper_mixed), actionRunCallback<LogDiaperMixedAction>(), GlanceModifier.defaultWeight(), h, compact)
            }
        }
        if (stacked) {
            Spacer(GlanceModifier.height(rowGap))
            // The stacked mixed pill fills the full width under the two-pill row, at the same
            // height.
            WidgetChoicePill(widgetString(R.string.diaper_mixed), actionRunCallback<LogDiaperMixedAction>(), GlanceModifier.fillMaxWidth(), h, compact)
        }
    }
}
