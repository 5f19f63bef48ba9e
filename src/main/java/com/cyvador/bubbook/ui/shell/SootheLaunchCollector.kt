/*
 * Turns a pending soothe launch into navigation to a new sleep record form for the current baby.
 * The Boolean that emit receives is ignored, and SootheLaunch.consume() decides instead. The
 * current baby is resolved on the IO dispatcher. A trace id is then built from "sleep" and the
 * baby id and compared with the current back stack entry, so the same form is not pushed twice.
 */
package com.cyvador.bubbook.ui.shell

import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.navigation.alreadyOnNewRecordForm
import com.cyvador.bubbook.ui.record.liveFormTraceId
import com.cyvador.bubbook.ui.soothe.SootheLaunch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Opens a new sleep record form for the current baby when a soothe launch is pending. */
class SootheLaunchCollector(
    private val navController: NavHostController,
    private val babyRepo: BabyRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val shouldOpen = SootheLaunch.consume()
        if (!shouldOpen) return
        // If the repository resolves no current baby, emit returns and nothing is opened.
        val baby = withContext(Dispatchers.IO) { babyRepo.resolveCurrentBaby() } ?: return
        val entry = navController.currentBackStackEntry
        val stable = baby.id.toString()
        val traceId = liveFormTraceId("sleep", stable)
        // Skip navigation when the same new sleep form is already on screen.
        val alreadyOnForm =
            alreadyOnNewRecordForm(
                entry?.destination?.route,
                entry?.arguments?.getString("type"),
                entry?.arguments?.getString("traceId"),
                "sleep",
                traceId,
                entry?.arguments?.getString("babyId")?.takeIf { it.isNotEmpty() } ?: stable,
                stable,
            )
        if (!alreadyOnForm) {
            navController.navigate(Routes.record("sleep", traceId, stable))
        }
    }
}
