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
        val localizedCtx = forAppLanguage(context)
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
                    timerRunning = coordinatorState.runningSide != null,
                    liveSeconds = liveSeconds,
                    runningSinceMs = coordinatorState.runningSinceMs,
                )
                // strings 变化时重建，按当前语言取串
                val resolve: (Int, Array<out Any>) -> String = remember(strings) {
                    { id, args -> if (args.isEmpty()) strings.getString(id) else strings.getString(id, *args) }
                }
                val model = presentBreast(
                    signedIn = state.signedIn,
                    bind = state.binding,
                    babyName = state.babyName,
                    coordinatorState = coordinatorState,
                    nowMs = nowMs,
                    resolve = resolve,
                )
                // The binding is passed only when babyName is present, so a binding without a name
                // reaches the content as null.
                BreastWidgetContent(
                    model = model,
                    signedIn = state.signedIn,
                    bind = state.binding?.takeIf { state.babyName != null },
                    appWidgetId = appWidgetId,
                )
            }
        }
    }
}
