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
