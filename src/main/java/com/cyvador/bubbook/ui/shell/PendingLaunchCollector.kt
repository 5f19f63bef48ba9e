/*
 * Turns a widget tap into navigation. Each emission is only a signal: the real request comes from
 * WidgetLaunch.consume(), the baby is resolved on the IO dispatcher, and the record form opens
 * unless the current back stack entry already shows that same form.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.navigation.alreadyOnNewRecordForm
import com.cyvador.bubbook.ui.record.liveCustomTypeIdOrNull
import com.cyvador.bubbook.ui.record.liveFormTraceId
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** 收集 widget 待处理 launch 并导航的 FlowCollector；发出的值本身不用，待处理项从 WidgetLaunch 取出。 */
internal class PendingLaunchCollector(
    private val navController: NavHostController,
    private val babyRepo: BabyRepository,
    private val context: Context,
) : FlowCollector<WidgetLaunch.Pending> {
    override suspend fun emit(value: WidgetLaunch.Pending) {
        // When consume() yields null there is nothing to open, so the emission is ignored.
        val pending = WidgetLaunch.consume() ?: return
        val baby = withContext(Dispatchers.IO) {
            // Falls back to the first baby when the requested id does not resolve; with no baby at
            // all, nothing is opened.
            babyRepo.getBabyById(UUID.fromString(pending.babyId)) ?: babyRepo.getBabies().firstOrNull()
        } ?: return
        val entry = navController.currentBackStackEntry
        val traceId = liveFormTraceId(pending.type, baby.id.toString())
        // The current entry's babyId argument wins; only when it is absent is displayedBabyId
        // consulted (the resolved current baby), off the main thread.
        val currentBabyId = entry?.arguments?.getString("babyId")?.takeIf { it.isNotEmpty() }
            ?: withContext(Dispatchers.IO) { babyRepo.resolveCurrentBaby()?.id?.toString() }
        val already = alreadyOnNewRecordForm(
            destinationRoute = entry?.destination?.route,
            typeArg = entry?.arguments?.getString("type"),
            traceIdArg = entry?.arguments?.getString("traceId"),
            pendingType = pending.type,
            pendingTraceId = traceId,
            currentBabyId = currentBabyId,
            pendingBabyId = baby.id.toString(),
        )
        // Skipping here avoids stacking a duplicate form when the widget is tapped while that form
        // is already showing.
        if (!already) {
            navController.navigate(
                Routes.record(
                    pending.type,
                    traceId,
                    baby.id.toString(),
                    liveCustomTypeIdOrNull(pending.type),
                    pending.prefillBottle,
                    pending.bottleMl,
                    pending.stockShort,
                ),
            )
        }
    }
}
