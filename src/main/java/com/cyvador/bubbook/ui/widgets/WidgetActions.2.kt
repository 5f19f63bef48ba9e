/*
 * Builds the data for a bottle-feeding widget panel, either as a one-time snapshot or as a live
 * flow. Both paths check the same gates in the same order. First come a signed-in session, a baby
 * bound to the widget and a non-blank user id, then membership eligibility, and only then the
 * latest bottle trace and today's bottle count. Failing a gate gives a partial BottlePanelData,
 * and nested transformLatest stages restart everything inside a stage when that stage's input
 * changes.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest

/**
 * Carries the membership decision and baby name from the inner combine to the stage that decides
 * whether traces are read.
 */
private data class BottleMembershipState(
    val signedIn: Boolean,
    val binding: String?,
    val userId: String?,
    val babyName: String,
    val canUseWidget: Boolean
)

/** Reads the bottle panel state once for the widget behind [id]. */
internal suspend fun loadBottlePanel(context: Context, id: GlanceId): BottlePanelData =
    withContext(Dispatchers.IO) {
        /**
         * Bindings are stored per integer widget id, so the Glance id is translated first.
         */
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val signedIn = WidgetSession.signedIn(context)
        val binding = WidgetBindings.get(context, appWidgetId)
        /**
         * A blank stored user id counts the same as none.
         */
        val userId = BabyDataStore.getCurrentUserId(context)?.takeIf { !it.isNullOrBlank() }
        /**
         * Without all three, the panel holds only the sign-in flag and binding, and no baby or
         * trace lookup is made.
         */
        if (!signedIn || binding == null || userId == null) {
            return@withContext BottlePanelData(signedIn, binding)
        }
        /**
         * A bound baby that the repository cannot find also ends with the bare panel.
         */
        val babyUuid = UUID.fromString(binding)
        val baby = BabyRepository(context).getBabyById(babyUuid)
            ?: return@withContext BottlePanelData(signedIn, binding)
        // 1. 会员门控（两条通道适用同一判定）
        val isMember = MembershipStore.isMember(context, userId)
        val perkBabies = MembershipStore.perkBabyIds(context, userId)
        /**
         * The binding is lowercased before the perk lookup, so an upper-case bound id still
         * matches a lowercase perk entry.
         */
        val eligible = MembershipAccess.canUseWidgets(isMember, binding.lowercase() in perkBabies)
        if (!eligible) {
            // An ineligible widget still gets the baby name, but no traces are read.
            return@withContext BottlePanelData(
                signedIn = true, binding = binding, babyName = baby.nickName, canUseWidget = false
            )
        }
        // 2. 取数：.first() 拿两次，无二次 decode
        val traces = TraceRepository(context)
        val dayRange = todayRangeMs()
        val dayStart = dayRange.first
        val dayEnd = dayRange.second
        /**
         * first() takes each flow's current value and stops collecting, so this snapshot never
         * updates afterward.
         */
        val last = traces.observeLatestBottleEntity(babyUuid).first()
        val todayCount = traces.observeCountInRange(babyUuid, "bottle", dayStart, dayEnd).first()
        BottlePanelData(
            signedIn = true,
            binding = binding,
            babyName = baby.nickName,
            canUseWidget = true,
            lastEventId = last?.id?.toString(),
            lastEventTime = last?.time,
            lastEventPayload = decodeBottleSafe(last),
            todayCount = todayCount
        )
    }

/** Keeps the bottle panel of widget [appWidgetId] in step with session, binding, membership and traces. */
internal fun observeBottlePanel(context: Context, appWidgetId: Int): Flow<BottlePanelData> {
    val appContext = context
    val babyRepository = BabyRepository(appContext)
    val traceRepository = TraceRepository(appContext)

    // combine waits until all three sources have emitted once, then rebuilds the watch key
    // whenever any of them changes.
    return combine(
        AuthRepository().getSessionStatus(),
        BabyDataStore.currentUserIdFlow(appContext),
        WidgetBindings.observe(appContext, appWidgetId)
    ) { sessionStatus, currentUserId, binding ->
        bottleWatchKey(sessionStatus, currentUserId, binding)
    }.transformLatest { watchKey ->
        if (!watchKey.signedIn || watchKey.binding == null || watchKey.userId == null) {
            // Returning ends work only for this key, and the outer flow keeps waiting for the next
            // one.
            emit(BottlePanelData(signedIn = watchKey.signedIn, binding = watchKey.binding))
            return@transformLatest
        }

        val babyUuid = UUID.fromString(watchKey.binding)

        // emitAll suspends while the inner flow runs, and a new watch key makes transformLatest
        // cancel it, dropping the old baby and user subscriptions. A baby that is not visible here
        // yields an empty name rather than an early stop.
        emitAll(
            combine(
                babyRepository.observeVisibleBaby(babyUuid, watchKey.userId),
                MembershipStore.isMemberFlow(appContext, watchKey.userId),
                MembershipStore.perkBabyIdsFlow(appContext, watchKey.userId)
            ) { baby, isMember, perkBabies ->
                BottleMembershipState(
                    signedIn = watchKey.signedIn,
                    binding = watchKey.binding,
                    userId = watchKey.userId,
                    babyName = baby?.nickName.orEmpty(),
                    canUseWidget = MembershipAccess.canUseWidgets(
                        isMember, watchKey.binding.lowercase() in perkBabies
                    )
                )
            }.transformLatest { state ->
                if (!state.canUseWidget) {
                    emit(
                        BottlePanelData(
                            signedIn = state.signedIn,
                            binding = state.binding,
                            babyName = state.babyName,
                            canUseWidget = false
                        )
                    )
                    // Returning ends only the block for this membership state.
                    return@transformLatest
                }

                // The day window is fixed when this block starts and is recomputed only when an
                // upstream change restarts it.
                val dayRange = todayRangeMs()
                val dayStart = dayRange.first
                val dayEnd = dayRange.second
                // A new latest bottle or a new count re-emits the whole panel and decodes the
                // latest entity again.
                emitAll(
                    combine(
                        traceRepository.observeLatestBottleEntity(babyUuid),
                        traceRepository.observeCountInRange(babyUuid, "bottle", dayStart, dayEnd)
                    ) { last, todayCount ->
                        BottlePanelData(
                            signedIn = state.signedIn,
                            binding = state.binding,
                            babyName = state.babyName,
                            canUseWidget = true,
                            lastEventId = last?.id?.toString(),
                            lastEventTime = last?.time,
                            lastEventPayload = decodeBottleSafe(last),
                            todayCount = todayCount
                        )
                    }
                )
            }
        )
    }.flowOn(Dispatchers.IO)
}
