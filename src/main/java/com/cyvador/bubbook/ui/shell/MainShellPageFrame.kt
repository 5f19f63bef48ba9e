/*
 * Renders the home screen inside the app shell and turns each of its user actions into a
 * navigation call or a write to the back-stack entry's saved state. Observed state objects are
 * read with .value at the call, so the screen recomposes when they change. One-shot signals
 * (scroll target, undo-delete, fresh trace) are cleared through "consumed" callbacks. Each
 * callback is wrapped in remember so the screen gets the same lambda across recompositions until a
 * listed key changes.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateStatus
import com.cyvador.bubbook.ui.home.HomeScreen
import com.cyvador.bubbook.ui.navigation.Routes
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

@Composable
internal fun BoxScope.Content(
    showJoinRequestBanner: Boolean,
    showUpdateBanner: Boolean,
    currentBabyIdState: State<String?>,
    scope: CoroutineScope,
    babyRepo: BabyRepository,
    navController: NavHostController,
    customTypesState: State<List<CustomRecordTypeEntity>>,
    signedInForJoin: Boolean,
    entry: NavBackStackEntry,
    homeEntranceState: MutableIntState,
    totalPendingJoins: Int,
    pendingJoinCountsState: State<Map<String, Int>>,
    context: Context,
    updateStatusState: State<UpdateStatus>,
    availableUpdateState: MutableState<LatestRelease?>,
    showUpdateDialogState: MutableState<Boolean>,
    showCancelDownloadState: MutableState<Boolean>,
    addSheet: AddSheetState,
    joinNeedsLoginState: MutableState<Boolean>,
    scrollDayState: State<Long>,
    undoDeleteIdState: State<String>,
    undoDeleteAtState: State<Long>,
    freshTraceState: State<String>,
    freshTypeState: State<String>
) {
    // Every callback passed here is a remembered lambda. When the screen reports the entrance
    // handled, the entrance token is raised by one rather than reset, so each new value counts as
    // a new entrance. A handled scroll writes -1L to home_scroll_day so the same day is not
    // scrolled to again.
    HomeScreen(
        onOpenRecord = remember(currentBabyIdState, scope, babyRepo, navController, customTypesState) {
            { type: String ->
                openRecordOrBabies(addSheet, scope, currentBabyIdState, babyRepo, navController, customTypesState, type)
            }
        },
        onOpenRecordWithTrace = remember(navController) {
            { typeKey: String, traceId: UUID ->
                if (typeKey == "vaccine") {
                    // Vaccine traces take a separate mark route, with the fixed "from-trace"
                    // argument in front of the trace id.
                    navController.navigate(Routes.vaccineMark("from-trace", traceId.toString()))
                } else {
                    // All other type keys, custom ones included, share the generic record route,
                    // keyed by type and trace id.
                    navController.navigate(Routes.record(typeKey, traceId.toString()))
                }
            }
        },
        onOpenBabies = remember(navController) { { navController.navigate("babies") } },
        onOpenBabyEdit = remember(navController) { { navController.navigate(Routes.babyEdit(null)) } },
        onOpenJoinBaby = remember(signedInForJoin, navController) {
            {
                // The join check depends only on the signed-in flag passed in.
                if (MembershipAccess.canJoinBaby(signedInForJoin)) {
                    navController.navigate("join-baby")
                } else {
                    // When joining is not allowed, no navigation happens. Only this flag is raised
                    // for the caller to handle.
                    joinNeedsLoginState.value = true
                }
            }
        },
        onOpenSettings = remember(navController) { { navController.navigate("settings") } },
        onOpenAuth = remember(navController) { { navController.navigate("auth") } },
        onOpenMembership = remember(navController) { { navController.navigate("membership") } },
        onOpenChecklist = remember(navController) { { navController.navigate("checklist") } },
        scrollToDay = scrollDayState.value,
        onScrollConsumed = remember(entry) { { entry.savedStateHandle.set("home_scroll_day", -1L) } },
        undoDeleteId = undoDeleteIdState.value,
        undoDeleteAt = undoDeleteAtState.value,
        onUndoDeleteConsumed = remember(entry) {
            {
                // Both undo keys are cleared together: an empty id and a zero time. This stops a
                // later recomposition from offering the same undo again.
                entry.savedStateHandle.set("undo_delete_id", "")
                entry.savedStateHandle.set("undo_delete_at", 0L)
            }
        },
        screenEntranceToken = homeEntranceState.value,
        onScreenEntranceConsumed = remember(homeEntranceState) { { homeEntranceState.value += 1 } },
        freshTraceId = freshTraceState.value,
        freshTypeKey = freshTypeState.value,
        onFreshFlightConsumed = remember(entry) {
            {
                // Emptying both keys ends the fresh-trace signal, so it is handled only once per
                // write.
                entry.savedStateHandle.set("home_fresh_trace", "")
                entry.savedStateHandle.set("home_fresh_type", "")
            }
        },
        updateBanner = if (showUpdateBanner) {
            // The banner is built only while the flag is true. Otherwise HomeScreen receives null.
            homeUpdateBanner(
                context = context,
                updateStatusState = updateStatusState,
                availableUpdateState = availableUpdateState,
                showUpdateDialogState = showUpdateDialogState,
                showCancelDownloadState = showCancelDownloadState
            )
        } else null,
        joinRequestBanner = if (showJoinRequestBanner) {
            // The banner gets the total pending count and the per-key count map, and it navigates
            // from there.
            joinRequestBanner(
                totalPendingJoins = totalPendingJoins,
                pendingJoinCountsState = pendingJoinCountsState,
                navController = navController
            )
        } else null
    )
}
