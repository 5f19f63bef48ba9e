/*
 * Builds the bottle widget's Glance content. Before composition it loads a panel snapshot, clears
 * the stored snap, and reads the appearance choice and app-language copy once. Inside composition
 * it observes the panel by app-widget id and reads draft, confirm, stock-warning and pending state
 * from this widget's Preferences. It then drops pending state that no longer fits the panel and
 * hands everything to BottleWidgetContent.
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
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.record.resolveBottlePreset
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.i18n.bottleTypeLabel

class BottleWidget : GlanceAppWidget() {
    /**
     * Per-widget state is kept in a Preferences store, which currentState reads during
     * composition.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition
    override val sizeMode: SizeMode = SizeMode.Responsive(singleWidgetSizes)

    override suspend fun onDelete(context: Context, glanceId: GlanceId) = unbindDeleted(context, glanceId)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // The panel is loaded before the snap is cleared, and it seeds the observed flow so the
        // first frame does not wait for an emission.
        val initial = loadBottlePanel(context, id)
        clearBottleSnap(context, id)
        val choice = AppearanceStore.choice(context).first()
        val initialCopy = context.forAppLanguage()
        provideContent {
            ProvideWidgetGlance(context, choice, initialCopy) { strings ->
                glanceTick()
                // remember keeps the same flow across recompositions instead of subscribing anew
                // each time.
                val panel by remember { observeBottlePanel(context, appWidgetId) }.collectAsState(initial = initial)
                val prefs = currentState<Preferences>()
                val draft = readBottleDraft(prefs)
                val confirm = readWidgetConfirm(prefs, "bottle")
                val warnUntil = readStockWarnUntil(prefs, "bottle")
                val pending = readWidgetPending(prefs, "bottle")
                // The signature is built from the last trace id and the preset resolved from the
                // last record, and it is passed with the binding and canUseWidget to judge the
                // pending entry.
                val completeBaseSignature = bottleBaseSignature(
                    panel.lastTraceId,
                    resolveBottlePreset(panel.last).second,
                )
                discardInvalidWidgetPending(
                    context, id, "bottle", pending, panel.binding, completeBaseSignature, panel.canUseWidget,
                )
                val now = widgetTransientNow(confirm?.untilMs, pending?.untilMs, warnUntil)
                BottleWidgetContent(panel, draft, confirm, warnUntil, now, UiCopy.from(strings.resources), appWidgetId, pending = pending)
            }
        }
    }
}

/*
 * Renders the bottle-feeding home-screen widget with Glance. bottleModel reduces sign-in, binding
 * and baby state to display text and a blocking message. BottleWidgetContent first checks that
 * model and the panel's feature flag; if either blocks, it draws a small card that opens the app
 * and stops. Otherwise it works out the volume, the stock warning and any live pending or confirm
 * state, then draws one body in this order of priority: confirmation with undo, pending, a dense
 * one-row strip, or a two-part split layout. Volume steps and logging are sent as callback
 * actions, and tapping the form area opens the app.
 */
/**
 * The checks run in order and the first match wins: not signed in, then no binding, then no baby
 * name. Only the not-signed-in branch passes false as its last argument; the two baby branches
 * pass true. Only the final branch sets blocked to null and fills familyId from the binding.
 */
internal fun bottleModel(face: BottleFace, copy: UiCopy): BottleModel = when {
    !face.signedIn -> BottleModel(
        copy(R.string.common_not_signed_in), "—", "",
        copy(R.string.common_login_first), false,
    )
    face.binding == null -> BottleModel(
        copy(R.string.widget_config_need_baby), "—", "",
        copy(R.string.common_baby_unavailable), true,
    )
    face.babyName == null -> BottleModel(
        copy(R.string.common_baby_unavailable), "—", "",
        copy(R.string.common_baby_unavailable), true,
    )
    else -> {
        // The preset type and volume come from the last feed, which may be null. The subtitle says
        // whether that type is the default (no last feed) or the same as last time, so both cases
        // still show a type label.
        val (type, ml) = resolveBottlePreset(face.last)
        val typeLabel = bottleTypeLabel(type, copy)
        BottleModel(
            hint = face.babyName,
            amount = "$ml",
            subtitle = if (face.last == null) {
                copy(R.string.widget_type_default, typeLabel)
            } else {
                copy(R.string.widget_type_same, typeLabel)
            },
            blocked = null,
            signedIn = true,
            babyId = face.binding,
        )
    }
}

/**
 * wide defaults to a value derived from the widget's current width. dense together with wide
 * selects the one-row strip; compactColumn shrinks buttons and text; toggle, when given, adds a
 * switch button. pending and state are ignored unless they are still active for this baby and
 * time.
 */
@Composable
fun BottleWidgetContent(
    panel: BottlePanelData,
    draft: WidgetBottleDraft,
    state: WidgetConfirmState?,
    untilMs: Long,
    nowMs: Long,
    copy: UiCopy,
    widgetId: Int,
    wide: Boolean = singleWidgetWide(LocalSize.current.width),
    dense: Boolean = false,
    compactColumn: Boolean = false,
    pending: WidgetPendingState? = null,
    toggle: Action? = null,
) {
    // Of this model, only blocked and subtitle are read below. The volume shown later is resolved
    // again from panel.last together with the draft.
    val model = bottleModel(
        BottleFace(panel.signedIn, panel.binding, panel.babyName, panel.last),
        copy,
    )
    // Locked: signed in with a baby, but the widget feature is not available.
    if (model.blocked != null || (panel.signedIn && panel.babyName != null && !panel.canUseWidget)) {
        // Two cases reach this card, and the feature lock wins over a model block. Example: signed
        // in, binding null, baby name set, canUseWidget false gives a non-null model.blocked, but
        // all three checks here pick the lock path. The lock opens MainActivity with no
        // parameters; a model block goes through widgetOpenApp with no binding.
        val openBlocked = if (panel.signedIn && panel.babyName != null && !panel.canUseWidget) {
            actionStartActivity<MainActivity>(actionParametersOf())
        } else {
            widgetOpenApp(panel.signedIn, null, widgetId, "bottle", false)
        }
        WidgetCard {
            WidgetHeader(
                IllustrationKind.Bottle,
                widgetString(R.string.record_bottle_short),
                if (panel.signedIn && panel.babyName != null && !panel.canUseWidget) {
                    panel.babyName ?: ""
                } else {
                    model.subtitle
                },
                onTitle = openBlocked,
            )
            WidgetStatusText(
                if (panel.signedIn && panel.babyName != null && !panel.canUseWidget) {
                    widgetString(R.string.widget_locked)
                } else {
                    // This cannot be null: the lock condition is false in this branch, so the
                    // outer if was entered only because model.blocked was non-null.
                    model.blocked!!
                },
                openBlocked,
            )
        }
        // Returning here skips every volume computation and the interactive layout.
        return
    }

    val (type, presetMl) = resolveBottlePreset(panel.last)
    // The signature ties the volume to the last feed's trace id and its preset. Both the draft's
    // saved signature and this one go to resolveWidgetBottleMl, which chooses between the preset
    // and draft.ml.
    val baseSignature = bottleBaseSignature(panel.lastTraceId, presetMl)
    val ml = resolveWidgetBottleMl(presetMl, draft.ml, draft.baseSignature, baseSignature)
    // Strictly before untilMs counts as short on stock. At nowMs equal to untilMs the warning is
    // already off.
    val stockShort = nowMs < untilMs
    // A pending entry is kept only when isActive accepts the current time, binding and base
    // signature. Otherwise it is treated as absent, and neither the surface nor the body shows it.
    val activePending = pending?.takeIf { it.isActive(nowMs, panel.binding, baseSignature) }
    // A confirmation made for another baby is dropped, so switching babies never offers an undo
    // for the wrong one.
    val activeConfirm = state?.takeIf {
        it.babyId == panel.binding && it.isActive(nowMs)
    }
    // A single action opens the in-app bottle form with the current ml and stock flag. It is
    // reused for the header launch, the strip's tap area and every stock-short button.
    val formAction = widgetOpenApp(
        panel.signedIn, panel.binding, widgetId,
        "bottle", true, ml, stockShort,
    )
    // This summary is shown only in the split layout when there is no stock warning and
    // compactColumn is off.
    val lastSummary = if (panel.lastTimeMs == null) {
        widgetString(R.string.widget_type_default, bottleTypeLabel(type, copy))
    } else {
        widgetString(
            R.string.widget_last_bottle_summary,
            bottleTypeLabel(type, copy),
            formatWidgetHm(panel.lastTimeMs),
            panel.todayCount,
        )
    }
    // The strip needs both dense and wide. A dense but narrow widget still gets the header and the
    // split layout.
    val localDense = dense && wide
    // compactColumn takes precedence, so a compact dense wide widget uses 26.dp, not 30.dp.
    val adjustSize = when {
        compactColumn -> 26.dp
        localDense -> 30.dp
        else -> 34.dp
    }
    // && binds tighter than ||. So compactColumn alone is enough; otherwise the header goes
    // compact only in dense wide mode while a confirm or pending state is active.
    val isCompactBell = compactColumn || localDense && (
        activeConfirm != null || activePending != null
    )
    val c = LocalWidgetGlanceTheme.current

    // The strip is drawn only in the localDense branch below, where the header is hidden. For that
    // reason the left side carries its own tap target into the form.
    val strip: @Composable () -> Unit = {
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.Vertical.CenterVertically,
        ) {
            Row(
                modifier = GlanceModifier.defaultWeight().clickable(formAction),
                verticalAlignment = Alignment.Vertical.CenterVertically,
            ) {
                WidgetIllustration(IllustrationKind.Bottle, false, 18.dp)
                Spacer(GlanceModifier.width(5.dp))
                Column {
                    Text(
                        "$ml ml",
                        style = TextStyle(
                            color = ColorProvider(c.ink),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                        maxLines = 1,
                    )
                    // When stock is short, the warning replaces the type and time line. Otherwise
                    // a missing last time leaves only the type label, with no dangling separator.
                    Text(
                        if (stockShort) {
                            widgetString(R.string.widget_stock_short_hint)
                        } else {
                            listOfNotNull(
                                bottleTypeLabel(type, copy),
                                panel.lastTimeMs?.let { formatWidgetHm(it) },
                            ).joinToString(" · ")
                        },
                        style = TextStyle(
                            color = ColorProvider(if (stockShort) c.warnText else c.ink2),
                            fontSize = 9.5.sp,
                        ),
                        maxLines = 1,
                    )
                }
            }
            // The switch button appears only when a toggle action is supplied.
            if (toggle != null) {
                WidgetMiniCircleButton("⇄", true, toggle, 30.dp)
                Spacer(GlanceModifier.width(4.dp))
            }
            // Minus is disabled at 10 ml or less and plus at 400 ml or more. At 10 ml only plus
            // stays enabled, and at 400 ml only minus.
            val minus: @Composable () -> Unit = {
                WidgetMiniCircleButton(
                    "−", ml > 10,
                    actionRunCallback<StepBottleMinusAction>(actionParametersOf()),
                    adjustSize,
                )
            }
            minus()
            Spacer(GlanceModifier.width(4.dp))
            val plus: @Composable () -> Unit = {
                WidgetMiniCircleButton(
                    "+", ml < 400,
                    actionRunCallback<StepBottlePlusAction>(actionParametersOf()),
                    adjustSize,
                )
            }
            plus()
            Spacer(GlanceModifier.width(6.dp))
            // When stock is short, the main button opens the form instead of logging at once. Its
            // height steps 34/38/42 dp for compact, dense and normal.
            WidgetButton(
                widgetString(
                    if (stockShort) {
                        R.string.widget_open_form_stock_short
                    } else {
                        R.string.widget_log_bottle_now
                    },
                ),
                if (stockShort) formAction else actionRunCallback<LogBottleAction>(actionParametersOf()),
                stockShort,
                if (compactColumn) 34.dp else if (localDense) 38.dp else 42.dp,
                modifier = GlanceModifier.width(76.dp),
                small = dense,
            )
        }
    }

    // The surface is told about standby and pending so it can style itself for those states, even
    // though the body below draws their details.
    WidgetSurface(
        dense,
        localDense,
        confirm = activeConfirm != null,
        pending = activePending != null,
    ) {
        // Dense wide widgets drop the header to save height; the strip itself carries the volume
        // and actions.
        if (!localDense) {
            WidgetHeader(
                IllustrationKind.Bottle,
                widgetString(
                    if (activePending != null) {
                        R.string.widget_pending
                    } else {
                        R.string.record_bottle_short
                    },
                ),
                if (dense) "" else panel.babyName ?: "",
                compact = isCompactBell,
                onTitle = formAction,
                toggle = if (activePending != null || activeConfirm != null) null else toggle,
                confirm = activeConfirm != null,
            )
        }
        // Only one body is drawn: confirm first, then pending, then strip, then split. A live
        // confirmation therefore hides the volume controls.
        if (activeConfirm != null) {
            // The undo callback receives the confirmation's trace id under the widgetPendingId
            // key.
            WidgetConfirmBody(
                activeConfirm.headline,
                activeConfirm.detail,
                widgetString(R.string.widget_undo),
                actionRunCallback<UndoBottleLogAction>(
                    actionParametersOf(widgetPendingId to activeConfirm.traceId),
                ),
                formAction,
                wide,
                dense,
            )
        } else if (activePending != null) {
            WidgetPendingBody(
                activePending,
                "bottle",
                wide,
                dense,
            )
        } else if (localDense) {
            strip()
        } else {
            // The first slot holds the volume controls and summary; the second holds the log
            // button.
            WidgetSplit(
                wide,
                {
                    Column(
                        modifier = GlanceModifier.fillMaxWidth(),
                        horizontalAlignment = if (wide) Alignment.Horizontal.Start else Alignment.Horizontal.CenterHorizontally,
                    ) {
                        Row(
                            horizontalAlignment = if (wide) Alignment.Horizontal.Start else Alignment.Horizontal.CenterHorizontally,
                            verticalAlignment = Alignment.Vertical.CenterVertically,
                        ) {
                            val minus: @Composable () -> Unit = {
                                WidgetMiniCircleButton(
                                    "−", ml > 10,
                                    actionRunCallback<StepBottleMinusAction>(actionParametersOf()),
                                    adjustSize,
                                )
                            }
                            minus()
                            Spacer(GlanceModifier.width(if (compactColumn) 2.dp else 4.dp))
                            Text(
                                "$ml",
                                style = TextStyle(
                                    color = ColorProvider(c.ink),
                                    fontSize = if (compactColumn) 16.sp else if (wide) 24.sp else 22.sp,
                                    fontWeight = FontWeight.Bold,
                                ),
                                maxLines = 1,
                            )
                            // In compactColumn the unit is left off next to the number. The line
                            // below shows "ml" in its place, with the last time when there is one.
                            if (!compactColumn) {
                                Spacer(GlanceModifier.width(2.dp))
                                Text(
                                    "ml",
                                    style = TextStyle(
                                        color = ColorProvider(c.ink2),
                                        fontSize = 11.5.sp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                    maxLines = 1,
                                )
                            }
                            Spacer(GlanceModifier.width(if (compactColumn) 2.dp else 4.dp))
                            val plus: @Composable () -> Unit = {
                                WidgetMiniCircleButton(
                                    "+", ml < 400,
                                    actionRunCallback<StepBottlePlusAction>(actionParametersOf()),
                                    adjustSize,
                                )
                            }
                            plus()
                        }
                        Spacer(GlanceModifier.height(if (compactColumn) 2.dp else 3.dp))
                        Text(
                            if (stockShort) {
                                widgetString(R.string.widget_stock_short_hint)
                            } else if (compactColumn) {
                                listOfNotNull(
                                    "ml",
                                    panel.lastTimeMs?.let { formatWidgetHm(it) },
                                ).joinToString(" · ")
                            } else {
                                lastSummary
                            },
                            style = TextStyle(
                                color = ColorProvider(if (stockShort) c.warnText else c.ink2),
                                fontSize = if (compactColumn) 9.5.sp else 10.5.sp,
                                textAlign = if (wide) TextAlign.Start else TextAlign.Center,
                            ),
                            maxLines = 1,
                        )
                    }
                },
                {
                    // Only two heights exist here because localDense never reaches the split
                    // layout. Wide widgets fix the button at 116 dp; narrow ones let it fill the
                    // width.
                    WidgetButton(
                        widgetString(
                            if (stockShort) {
                                R.string.widget_open_form_stock_short
                            } else {
                                R.string.widget_log_bottle_now
                            },
                        ),
                        if (stockShort) {
                            formAction
                        } else {
                            actionRunCallback<LogBottleAction>(actionParametersOf())
                        },
                        stockShort,
                        if (compactColumn) 34.dp else 42.dp,
                        modifier = if (wide) GlanceModifier.width(116.dp) else GlanceModifier.fillMaxWidth(),
                        small = dense,
                    )
                },
            )
        }
    }
}
