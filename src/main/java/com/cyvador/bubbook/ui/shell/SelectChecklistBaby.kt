/*
 * Makes the checklist launch's baby the current baby; no other field of the pending launch is
 * read.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.checklist.ChecklistLaunch

internal suspend fun selectChecklistBaby(babyRepo: BabyRepository, pending: ChecklistLaunch.Pending) {
    babyRepo.setCurrentBaby(pending.babyId)
}
