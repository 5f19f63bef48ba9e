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
                    pending = pending,
                    binding = panel.binding,
                    base = diaperWidgetBase(panel.lastTraceId),
                    canUse = panel.canUseWidget,
                )
                DiaperWidgetContent(
                    data = panel,
                    confirm = confirmed,
                    stockWarnUntil = warned,
                    nowMs = widgetTransientNow(confirmed?.untilMs, pending?.untilMs, warned),
                    appWidgetId = gmId,
                    widgetPending = pending,
                )
            }
        }
    }
}
