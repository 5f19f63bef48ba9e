/*
 * Turns a pending checklist launch into navigation to the checklist screen. The emitted value is
 * only a trigger: the launch comes from ChecklistLaunch.consume(). The baby's visibility for that
 * user is checked first, checklistLaunchBlock then runs on the IO dispatcher, and navigation
 * follows only if the user still matches.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.checklist.ChecklistLaunch
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Opens the checklist for a pending checklist launch once its baby is visible and its user is the local one. */
class ChecklistLaunchCollector(
    private val context: Context,
    private val navController: NavHostController,
    private val babyRepo: BabyRepository,
) : FlowCollector<ChecklistLaunch.Pending> {
    override suspend fun emit(value: ChecklistLaunch.Pending) {
        // A null result means nothing is pending, so emit ends without any work or navigation.
        val pending = ChecklistLaunch.consume() ?: return
        val userId = pending.userId
        val visible = notificationBabyVisible(context, babyRepo, userId, pending.babyId)
        if (!visible) return
        withContext(Dispatchers.IO) { selectChecklistBaby(babyRepo, pending) }
        // This check runs after the IO block returns, so the screen opens only if the pending user
        // is the local user at that moment.
        if (currentLocalUserId(context) != pending.userId) return
        navController.navigate("checklist") { launchSingleTop = true }
    }
}

/** A notification opens its baby only for the signed-in local user it was sent to, and only while that user still sees the baby. */
internal suspend fun notificationBabyVisible(context: Context, babyRepo: BabyRepository, userId: String, babyId: UUID): Boolean =
    currentLocalUserId(context) == userId && withContext(Dispatchers.IO) { babyRepo.getBabyById(babyId) } != null
