/*
 * On lifecycle pause or disposal, clears catch-up alarm suppression for the current baby and then
 * reschedules that baby's reminders.
 */
package com.cyvador.bubbook.ui.reminders

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import com.cyvador.bubbook.data.reminders.ReminderScheduler

import java.util.UUID

/** 暂停或销毁时恢复补发闹钟并重新排程当前宝宝的提醒。 */
internal class BabyRescheduleEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val babyId: UUID?,
    private val scheduler: ReminderScheduler,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Suppression is cleared before rescheduleBaby runs; with a null babyId neither call
        // happens.
        scope.run { babyId?.let { id ->
            scheduler.setSuppressCatchUpAlarms(id, false)
            scheduler.rescheduleBaby(id)
        } }
    }
}
