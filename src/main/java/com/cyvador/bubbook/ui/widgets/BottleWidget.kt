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
