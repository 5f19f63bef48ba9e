/*
 * Handles an undo tap on a home-screen widget: it checks the widget's pending confirmation, then
 * moves the logged trace to trash. A shared gate keyed by operation keeps repeated taps from
 * overlapping.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.traces.TraceRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private val widgetDirectLogGate = WidgetDirectLogGate()

private suspend fun undoWidgetLog(
    context: Context,
    glanceId: GlanceId,
    kind: String,
    traceId: String,
) {
    val widget = callbackWidget(context, glanceId) ?: return
    val baby = resolveBoundWidgetBaby(context, glanceId, widget) ?: return
    val prefs = readWidgetPrefs(context, glanceId)
    val confirm = readWidgetConfirm(prefs, kind) ?: return
    val now = System.currentTimeMillis()
    // Stops silently unless the stored confirmation names this exact trace and the bound baby, and
    // is still active now.
    if (confirm.traceId != traceId || confirm.babyId != baby.id.toString() || !confirm.isActive(now)) return

    val operationKey = "undo:${confirm.traceId}"
    if (!widgetDirectLogGate.tryAcquire(operationKey, now)) return
    try {
        // Finish the undo even if the caller gets cancelled.
        val deleted = withContext(NonCancellable + Dispatchers.IO) {
            val repo = TraceRepository(context)
            val id = UUID.fromString(confirm.traceId)
            val trace = repo.getTrace(id) ?: return@withContext false
            // If updatedAt differs, the trace was changed after logging, so it is left alone
            // rather than trashed.
            if (trace.babyId != baby.id ||
                trace.type != kind ||
                trace.deleted ||
                trace.trashedAt != null ||
                trace.updatedAt != confirm.updatedAt
            ) return@withContext false
            repo.trash(id, confirm.updatedAt)
            true
        }
        // Clears the confirmation and refreshes the widgets even when nothing was trashed, so a
        // stale undo button goes away.
        clearWidgetConfirm(context, glanceId, kind)
        // Clears the cooldown for this kind and baby, such as "bottle:<id>", so a fresh log is not
        // blocked.
        widgetDirectLogGate.clearCooldown("$kind:${baby.id}")
        refreshWidget(context, glanceId, widget)
        if (kind == "bottle") {
            WidgetRefresh.bottle(context)
        } else {
            WidgetRefresh.diaper(context)
        }
        if (deleted) {
            WidgetFeedback.tick(context)
            WidgetFeedback.toast(context, forAppLanguage(context).getString(R.string.widget_undone))
        }
    } finally {
        // Released in finally, so a thrown error never leaves the undo key held.
        widgetDirectLogGate.release(operationKey)
    }
}
