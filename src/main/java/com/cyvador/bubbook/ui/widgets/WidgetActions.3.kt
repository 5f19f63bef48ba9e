/*
 * Loads what a diaper widget panel shows, either once as a suspend snapshot or as a live Flow that
 * re-emits when its inputs change. Both paths check the same gates in the same order: signed in, a
 * binding holding a baby UUID string, a non-blank current user, the baby existing, then
 * entitlement through membership or a per-baby perk. Each failed gate returns a partial
 * DiaperPanelData. Only an entitled panel gets the latest diaper record, its decoded data and
 * today's diaper count. refreshWidget both refreshes a widget directly and queues a refresh.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.WidgetBindings
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.traces.TraceRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

suspend fun loadDiaperPanel(context: Context, id: GlanceId): DiaperPanelData =
    withContext(Dispatchers.IO) {
        // The Glance id is turned into the platform widget id because bindings are looked up by
        // that id.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val signedIn = WidgetSession.signedIn(context)
        val binding = WidgetBindings.get(context, appWidgetId)
        // A blank stored user id counts as no user, so it takes the same early return as a missing
        // one.
        val userId = BabyDataStore.getCurrentUserId(context)?.takeIf { it.isNotBlank() }
        if (!signedIn || binding == null || userId == null)
            return@withContext DiaperPanelData(signedIn, binding)

        // Past the gate the binding is read as a baby UUID; the same string, lowercased, is
        // matched against the perk baby ids below.
        val babyId = UUID.fromString(binding)
        val baby = BabyRepository(context).getBabyById(babyId)
            ?: return@withContext DiaperPanelData(true, binding)
        // Widgets are unlocked by membership or by a perk granted to this baby
        val entitled = MembershipAccess.canUseWidgets(
            isPatreon = MembershipStore.isMember(context, userId),
            perkBabyGranted = MembershipStore.perkBabyIds(context, userId).contains(binding.lowercase())
        )
        // An unentitled panel still carries the baby name, but none of the record fields or the
        // count.
        if (!entitled) return@withContext DiaperPanelData(true, binding, baby.nickName, false)

        val repository = TraceRepository(context)
        val (start, end) = todayRangeMs()
        // first() takes one value from each repository flow, so this function returns a snapshot
        // and does not follow later changes.
        val latest = repository.observeLatestDiaperEntity(babyId).first()
        val todayCount = repository.observeCountInRange(babyId, "diaper", start, end).first()
        DiaperPanelData(
            signedIn = true,
            binding = binding,
            babyName = baby.nickName,
            entitled = true,
            recordId = latest?.id?.toString(),
            recordTime = latest?.time,
            data = decodeDiaperSafe(latest),
            todayCount = todayCount
        )
    }

@OptIn(ExperimentalCoroutinesApi::class)
fun observeDiaperPanel(
    context: Context,
    appWidgetId: Int
): Flow<DiaperPanelData> {
    val babyRepository = BabyRepository(context)
    val traceRepository = TraceRepository(context)
    // A change to session status, cached user id or binding produces a new key for the stage
    // below.
    return combine(
        AuthRepository().sessionStatus,
        BabyDataStore.currentUserIdFlow(context),
        WidgetBindings.observe(context, appWidgetId)
    ) { status, cachedUserId, binding -> bottleWatchKey(status, cachedUserId, binding) }
        .flatMapLatest { key ->
            val binding = key.binding
            val userId = key.userId
            // flatMapLatest cancels the previous inner flow whenever a new key arrives, so a
            // sign-out or rebinding stops observing the old baby.
            if (!key.signedIn || binding == null || userId == null) {
                flowOf(DiaperPanelData(key.signedIn, binding))
            } else {
                val babyId = UUID.fromString(binding)
                combine(
                    babyRepository.observeVisibleBaby(babyId, userId),
                    MembershipStore.isMemberFlow(context, userId),
                    MembershipStore.perkBabyIdsFlow(context, userId)
                ) { baby, isPatreon, perkBabyIds ->
                    if (baby == null) {
                        // A baby not visible to this user gives the same partial result as the
                        // snapshot path's missing-baby case.
                        DiaperPanelData(true, binding)
                    } else {
                        val entitled = MembershipAccess.canUseWidgets(
                            isPatreon,
                            perkBabyIds.contains(binding.lowercase())
                        )
                        // This row holds only the name and entitlement. The next flatMapLatest
                        // adds record fields only when entitled, and drops the trace observers
                        // when entitlement is lost.
                        DiaperPanelData(true, binding, baby.nickName, entitled)
                    }
                }.flatMapLatest { row ->
                    if (!row.entitled) flowOf(row) else {
                        // Today's range is computed when this row is emitted, so both trace
                        // queries use the same start and end.
                        val (start, end) = todayRangeMs()
                        combine(
                            traceRepository.observeLatestDiaperEntity(babyId),
                            traceRepository.observeCountInRange(babyId, "diaper", start, end)
                        ) { latest, count ->
                            row.copy(
                                recordId = latest?.id?.toString(),
                                recordTime = latest?.time,
                                data = decodeDiaperSafe(latest),
                                todayCount = count
                            )
                        }
                    }
                }
            }
        }
        .flowOn(Dispatchers.IO)
}

suspend fun refreshWidget(context: Context, glanceId: GlanceId, widget: GlanceAppWidget) {
    // The direct refresh is called first, then enqueue is called with the same id and widget.
    WidgetRefresh.now(context, glanceId, widget)
    WidgetRefresh.enqueue(context, glanceId, widget)
}
