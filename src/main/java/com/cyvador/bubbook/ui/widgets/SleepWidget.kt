/*
 * Renders the home-screen sleep widget with Glance by combining a per-widget binding value
 * (signedIn, binding, babyName) with the shared sleepTimer state. provideGlance loads the binding
 * once so the first frame already has data. Inside provideContent it then collects the binding
 * flow and the timer state, maps them to a SleepModel through presentSleep, and draws
 * SleepWidgetContent. Deleting a widget unbinds it.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.ui.sleep.sleepTimer
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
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
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Home-screen widget showing the sleep timer.
 */
class SleepWidget : GlanceAppWidget() {
    /**
     * Preferences-backed Glance state gives each widget instance its own DataStore Preferences.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override val sizeMode: SizeMode = SizeMode.Responsive(singleWidgetSizes)

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        unbindDeleted(context, glanceId)
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The numeric appWidgetId, not the GlanceId, keys the binding flow and is handed to the
        // content.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val initial = loadWidgetBindView(context, id)
        // Appearance and app-language context are resolved once for the first frame.
        val choice = AppearanceStore.choice(context).first()
        val initialCopy = context.forAppLanguage()
        provideContent {
            ProvideWidgetGlance(context, choice, initialCopy) { strings ->
                val flow = remember { observeBind(context, appWidgetId) }
                val bound =
                    flow.collectAsState(
                        initial =
                            initial,
                    )
                val timer = sleepTimer.state.collectAsState()
                // Minute-resolution clock derived from the timer state.
                val nowHhmm =
                    glanceMinuteNow(
                        timer.value.running,
                        timer.value.elapsedSec,
                        timer.value.runningSinceMs,
                    )
                val model =
                    presentSleep(
                        bound.value.signedIn,
                        bound.value.binding,
                        bound.value.babyName,
                        timer.value,
                        nowHhmm,
                        { resId: Int, args: Array<out Any> ->
                            if (args.isEmpty()) strings.getString(resId) else strings.getString(resId, *args)
                        },
                    )
                SleepWidgetContent(
                    model,
                    bound.value.signedIn,
                    if (bound.value.binding != null && bound.value.babyName != null) bound.value.binding else {
                        null
                    },
                    appWidgetId,
                )
            }
        }
    }
}

/*
 * Turns the sleep timer's state into a SleepModel and draws it as a Glance app widget.
 * presentSleep checks a fixed list of cases in priority order. It yields either a blocked message,
 * an idle "awake" model, or a live model with the elapsed time. SleepWidgetContent reads only that
 * model plus size flags to choose between one compact row and a header over a split info/button
 * area. Every layout wires the button to ToggleSleepAction and the text to widgetOpenApp with the
 * "sleep" key.
 */
/**
 * Shows the session start as 24-hour hours and minutes, in the device's default zone.
 */
private val sleepStartFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

fun presentSleep(
    signedIn: Boolean,
    binding: String?,
    babyName: String?,
    timer: SleepTimerState,
    nowMs: Long,
    copy: (Int, Array<out Any>) -> String
): SleepModel {
    // Collects the varargs into the array that copy expects, so call sites can pass format
    // arguments inline.
    fun tr(id: Int, vararg args: Any): String = copy(id, args)

    // Order matters: sign-in, binding and baby name are checked before the timer. Each earlier
    // failure passes a fifth argument, which the layout shows as status text instead of the timer.
    return when {
        !signedIn -> SleepModel(tr(R.string.common_not_signed_in), "—", "", tr(R.string.record_sleep_asleep), tr(R.string.common_login_first))
        binding == null -> SleepModel(tr(R.string.widget_config_need_baby), "—", "", tr(R.string.record_sleep_asleep), tr(R.string.common_baby_unavailable))
        babyName == null -> SleepModel(tr(R.string.common_baby_unavailable), "—", "", tr(R.string.record_sleep_asleep), tr(R.string.common_baby_unavailable))
        // A session owned by another baby blocks this widget. A null sessionBabyId is not a
        // conflict and falls through to the started check.
        timer.sessionBabyId != null && timer.sessionBabyId != binding -> SleepModel(
            babyName,
            "—",
            "",
            tr(R.string.record_sleep_asleep),
            tr(R.string.common_timer_other_baby)
        )
        !timer.started -> SleepModel(
            babyName,
            tr(R.string.widget_sleep_awake),
            tr(R.string.widget_sleep_awake_hint),
            tr(R.string.widget_sleep_btn_asleep),
            null
        )
        else -> {
            // A start of zero or less counts as unknown, so the hint is just the baby name.
            // Otherwise a 21:05 start gives "name · 21:05 " followed by the localized since text.
            val start = if (timer.sessionStartedAtMs > 0) {
                val z = Instant.ofEpochMilli(timer.sessionStartedAtMs).atZone(ZoneId.systemDefault())
                val since = tr(R.string.widget_sleep_since)
                "$babyName · ${sleepStartFmt.format(z)} $since"
            } else babyName
            // Whole seconds since runningSinceMs are added only while running, clamped at 0 if the
            // clock reads earlier. For example, elapsedSec 600 with runningSinceMs 90,500 ms
            // before nowMs adds 90, giving 690 seconds, which formatWidgetMinutes renders with the
            // minute or hour-minute strings.
            val running = if (timer.running) ((nowMs - timer.runningSinceMs) / 1000L).toInt().coerceAtLeast(0) else 0
            val sec = timer.elapsedSec + running
            // The trailing true marks the model live. A paused session is still live, only with
            // the paused label.
            SleepModel(
                if (timer.running) tr(R.string.home_live_sleeping) else tr(R.string.home_live_paused),
                formatWidgetMinutes(sec, { tr(R.string.widget_timer_min, it) }, { h, m -> tr(R.string.widget_timer_hour_min, h, m) }),
                start,
                tr(R.string.widget_sleep_btn_wake),
                null,
                true
            )
        }
    }
}

/**
 * Renders a SleepModel inside WidgetSurface. By default, wide is derived from the current Glance
 * size.
 */
@Composable
fun SleepWidgetContent(
    model: SleepModel,
    signedIn: Boolean,
    binding: String?,
    appWidgetId: Int,
    wide: Boolean = singleWidgetWide(LocalSize.current.width),
    dense: Boolean = false,
    compactColumn: Boolean = false
) {
    val theme = LocalWidgetGlanceTheme.current
    val open = widgetOpenApp(signedIn, binding, appWidgetId, "sleep")
    // A square live widget is one both dense and wide. It gets a single row with the text on the
    // left and a fixed 88 dp button on the right.
    val squareLive = dense && wide
    WidgetSurface(dense, squareLive, model.live) {
        // Blocked models never use the compact row, because it has no place for status text.
        if (squareLive && model.blocked == null) {
            Row(GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                Row(GlanceModifier.defaultWeight().clickable(open), verticalAlignment = Alignment.CenterVertically) {
                    WidgetIllustration(IllustrationKind.Moon, model.live, size = 18.dp)
                    Spacer(GlanceModifier.width(5.dp))
                    Column {
                        Text(model.headline, style = TextStyle(ColorProvider(if (model.live) theme.onLive else theme.ink), 16.sp, FontWeight.Bold), maxLines = 1)
                        if (model.hint.isNotEmpty()) {
                            // While live, drop the baby name in front of the start time.
                            Text(if (model.live) model.hint.substringAfter(" · ") else model.hint, style = TextStyle(ColorProvider(if (model.live) theme.liveSub else theme.ink2), 9.5.sp), maxLines = 1)
                        }
                    }
                }
                Spacer(GlanceModifier.width(6.dp))
                WidgetButton(model.button, actionRunCallback<ToggleSleepAction>(), light = model.live, height = 38.dp, small = true,
                    modifier = GlanceModifier.width(88.dp))
            }
        } else {
            if (!squareLive || model.blocked != null) {
                // Dense widgets leave the eyebrow empty to save space. compactColumn stacks the
                // header.
                WidgetHeader(
                    IllustrationKind.Moon,
                    widgetString(R.string.record_short_sleep),
                    small = if (dense) "" else model.subtitle,
                    live = model.live, onTitle = open, compact = compactColumn
                )
            }
            if (model.blocked != null) {
                WidgetStatusText(model.blocked, open)
            } else {
                // When wide, the info is left-aligned beside a 116 dp button. When narrow, it is
                // centered, and the button fills the width below it.
                WidgetSplit(wide = wide, summary = {
                    Column(GlanceModifier.fillMaxWidth().clickable(open), horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally) {
                        // The headline size is 18 sp live and 15 sp otherwise in compact columns,
                        // and 26 sp live and 20 sp otherwise elsewhere.
                        Text(model.headline, style = TextStyle(ColorProvider(if (model.live) theme.onLive else theme.ink), if (compactColumn && model.live) 18.sp else if (compactColumn) 15.sp else if (model.live) 26.sp else 20.sp, FontWeight.Bold, textAlign = if (wide) TextAlign.Start else TextAlign.Center), maxLines = 1)
                        if (model.hint.isNotEmpty()) {
                            Spacer(GlanceModifier.height(2.dp))
                            // Dense live widgets keep only the text after " · ". substringAfter
                            // returns the whole hint when the separator is absent, so a bare baby
                            // name passes through unchanged.
                            val hintLine = if (dense && model.live) model.hint.substringAfter(" · ") else model.hint
                            Text(hintLine, style = TextStyle(ColorProvider(if (model.live) theme.liveSub else theme.ink2), if (compactColumn) 9.5.sp else 11.sp, textAlign = if (wide) TextAlign.Start else TextAlign.Center), maxLines = 1)
                        }
                    }
                }, actions = {
                    WidgetButton(model.button, actionRunCallback<ToggleSleepAction>(), light = model.live, height = if (compactColumn) 34.dp else 42.dp, small = dense,
                        modifier = if (wide) GlanceModifier.width(116.dp) else GlanceModifier.fillMaxWidth())
                })
            }
        }
    }
}
