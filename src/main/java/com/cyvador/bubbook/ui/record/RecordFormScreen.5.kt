/*
 * Private helpers behind the record form screen change Compose state holders, the shared CareDraft
 * and TimerSessions, and then either navigate or start coroutine work. Removing a tonic edits the
 * draft's names, units and items and then persists the catalog. Session reset zeroes the counters
 * and pops back past stacked forms of the same type. The live-timer helpers require an occupying
 * live session and clear the pending label and timer before they act. RecordFormLayout picks at
 * most one footer action and passes everything to RecordPaperLayout.
 */
package com.cyvador.bubbook.ui.record

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.tryDeleteCareName
import com.cyvador.bubbook.data.datastore.withoutMedicineUnit
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.markPurposeExplained
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.navigation.isRecordFormOfType
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

private fun removeTonicEntry(
    draft: CareDraft,
    s: String,
    state: MutableState<BabyEntity?>,
    scope: CoroutineScope,
    mutex: Mutex,
    model: RecordFormViewModel,
    context: Context,
    state1: MutableState<Boolean>
) {
    // Precondition: a baby must be loaded. Otherwise this throws before the draft or catalog is
    // touched.
    if (babyOf(state) == null) {
        throw IllegalStateException("请先在首页创建宝宝档案")
    }
    // The new custom-name list and unit map for s are computed from the draft. They are later
    // persisted together under the "tonic" tag.
    val list = tryDeleteCareName(emptyList(), draft.tonicCustomNames, s)
    val map = withoutMedicineUnit(draft.tonicUnits, s)
    draft.tonicItems = draft.tonicItems.filter { it.name != s }
    // Clearing editTonicName leaves no entry selected for editing after the removal.
    draft.editTonicName = null
    persistCatalog(draft, scope, state, mutex, model, context, state1, "tonic", list, map)
}

private fun closeAndInvoke(
    function: () -> Unit,
    state: MutableState<(() -> Unit)?>,
    state1: MutableState<Boolean>
) {
    // The stored action is cleared and the flag is set before function runs. If function stores a
    // new pending action, it is not overwritten afterwards.
    setPendingAction(state, null)
    setDialogFlag(state1, true)
    function()
}

private fun resetSessionAndPop(
    context: Context,
    s: String,
    controller: NavHostController,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState
) {
    setResetFlag(state, true)
    setLiveFlag(state1, false)
    resetSession(context, s)
    setOpenCount(state2, 0)
    setCloseCount(state3, 0)
    setRetryCount(state4, 0)
    setSaveCount(state5, 0)
    // The first pop always removes the current form. For example, with a stack of home, form of
    // type s, form of type s, both forms are popped and the loop stops at home.
    controller.popBackStack()
    // Keep popping while the top entry is still a record form of the same type.
    while (isRecordFormOfType(
            controller.currentBackStackEntry?.destination?.route,
            controller.currentBackStackEntry?.arguments?.getString("type"),
            s
        ) && controller.popBackStack()) {
    }
}

private fun startLiveTimer(
    s: String,
    scope: CoroutineScope,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    context: Context,
    function: () -> Unit,
    function1: () -> Unit,
    function2: (String) -> Unit,
    state2: MutableState<Boolean>
) {
    // Both a live session for s and a pending timer are required. Either missing throws before any
    // state is cleared.
    val live = TimerSessions.occupyingLive(s)
    live ?: throw IllegalStateException("没有进行中的活动")
    val pending = pendingTimerOf(state)
    pending ?: throw IllegalStateException("没有待开始的计时")
    // The pending holders are cleared right away, while the captured pending value still goes to
    // runTimerStart inside the coroutine.
    setPendingLabel(state1, null)
    setPendingTimer(state, null)
    scope.launch {
        runTimerStart(context, live, pending, function, function1, function2, state2)
    }
}

private fun resumeLiveEdit(
    s: String,
    controller: NavHostController,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    z: Boolean,
    context: Context,
    function: (String) -> Unit,
    model: RecordFormViewModel,
    s1: String,
    state2: MutableState<Boolean>,
    state3: MutableState<Boolean>,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<Boolean>,
    state7: MutableIntState,
    state8: MutableIntState
) {
    // The live session is read before the form closes, so its type, traceId and babyId are still
    // available to build the route afterwards.
    val live = TimerSessions.occupyingLive(s)
    live ?: throw IllegalStateException("没有进行中的活动")
    setPendingLabel(state, null)
    setPendingTimer(state1, null)
    closeFormWithoutSave(
        s,
        z,
        context,
        function,
        controller,
        model,
        s1,
        state2,
        state3,
        state4,
        state5,
        state6,
        state7,
        state8
    )
    // The custom type id is passed only when liveCustomTypeIdOrNull yields one for the live type.
    controller.navigate(
        Routes.record(
            live.type,
            live.traceId,
            live.babyId,
            liveCustomTypeIdOrNull(live.type)
        )
    )
}

private fun openMembership(controller: NavHostController, state: MutableState<Boolean>) {
    // The flag is cleared first, so the membership prompt does not reappear when the user
    // navigates back.
    setMembershipFlag(state, false)
    controller.navigate("membership")
}

private fun requestNotificationPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: MutableState<Boolean>
) {
    // Records that the purpose was explained and that the permission was asked before the system
    // dialog launches. The grant result arrives only through the launcher's own callback.
    markPurposeExplained(context, PurposeKind.Notification)
    setNotificationFlag(state, false)
    FeedOverlayLauncher.markNotificationAsked(context)
    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Builds the form chrome. It chooses the footer action link from the flags and delegates the
 * title, date, close and save handling to RecordPaperLayout.
 */
@Composable
private fun RecordFormLayout(
    formTitle: String,
    formSubtitle: String,
    showDelete: Boolean,
    showAbandonLive: Boolean,
    showUndoResume: Boolean,
    onUndoEditResume: () -> Unit,
    expanded: Boolean,
    dimmed: Boolean,
    headerContent: (@Composable () -> Unit)? = null,
    onClose: () -> Unit,
    onDelete: () -> Unit,
    onAbandonLive: () -> Unit,
    onSave: () -> Unit,
    title: String,
    caption: String,
    abandonCaption: String,
    content: @Composable () -> Unit
) {
    // Read from the system clock in the default zone on every recomposition.
    val date = LocalDate.now()
    // Priority is undo-resume, then delete, then abandon-live. showUndoResume counts only with
    // showDelete. For example, showDelete=false with showUndoResume=true and showAbandonLive=true
    // gives the abandon link, and all false gives no actions.
    val actions: (@Composable () -> Unit)? = when {
        showDelete && showUndoResume -> {
            {
                RecordBadLink(
                    stringResource(R.string.form_edit_resume_undo),
                    stringResource(R.string.form_edit_resume_undo_caption),
                    onUndoEditResume,
                    "action_record_undo_resume"
                )
            }
        }
        showDelete -> {
            {
                RecordBadLink(
                    stringResource(R.string.form_delete),
                    stringResource(R.string.form_delete_caption),
                    onDelete,
                    "action_record_delete"
                )
            }
        }
        showAbandonLive -> {
            {
                RecordBadLink(
                    stringResource(R.string.copy_abandon_live),
                    abandonCaption,
                    onAbandonLive,
                    "action_record_abandon_live"
                )
            }
        }
        else -> null
    }
    // The content parameter is wrapped in a new lambda rather than passed directly.
    RecordPaperLayout(
        title = title,
        caption = caption,
        date = date,
        timeText = formSubtitle,
        expanded = expanded,
        dimmed = dimmed,
        formTitle = formTitle,
        onClose = onClose,
        onSave = onSave,
        headerContent = headerContent,
        actions = actions,
        content = { content() }
    )
}
