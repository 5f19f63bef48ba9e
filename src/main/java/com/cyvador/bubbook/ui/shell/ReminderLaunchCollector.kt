/*
 * Turns each emission into at most one navigation: it takes the pending reminder target, checks
 * that the baby is visible, looks up a live form trace on IO, and navigates to the record screen
 * only if the target's user is still the current local user.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.reminders.ReminderLaunch
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.record.liveFormTraceId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Opens the record screen after a reminder tap. Only a launch taken with
 * consume() leads to navigation; the emitted value itself is not used.
 */
internal class ReminderLaunchCollector(
    private val context: Context,
    private val navController: NavHostController,
    private val babyRepo: BabyRepository,
    private val traceRepo: TraceRepository,
) : FlowCollector<ReminderLaunch.Pending?> {
    override suspend fun emit(pending: ReminderLaunch.Pending?) {
        val target = ReminderLaunch.consume() ?: return
        if (!notificationBabyVisible(context, babyRepo, target.userId, target.babyId)) return
        val type = target.type
        val babyIdStr = target.babyId.toString()
        // A null form id skips the trace lookup, so the record screen opens with a null trace id.
        val form = liveFormTraceId(type, babyIdStr)
        val traceIdStr = if (form != null) {
            withContext(Dispatchers.IO) {
                val tid = UUID.fromString(form)
                // The trace is read on IO and, with the target's baby and type, passed to
                // reminderOpenTraceId, whose result becomes the trace id.
                reminderOpenTraceId(traceRepo.getTrace(tid), target.babyId, target.type)
            }
        } else {
            null
        }
        // Skip navigation when the current local user is not the reminder's user.
        if (currentLocalUserId(context) != target.userId) return
        navController.navigate(Routes.record(type, traceIdStr, babyIdStr))
    }
}

/** The live form's trace is reopened only while it still is this baby's undeleted trace of this type. */
internal fun reminderOpenTraceId(trace: TraceEntity?, babyId: UUID, type: String): String? =
    trace?.takeIf { it.babyId == babyId && it.type == type && !it.deleted }?.id?.toString()
