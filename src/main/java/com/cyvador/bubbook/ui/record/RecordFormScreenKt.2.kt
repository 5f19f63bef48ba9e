/*
 * Helpers behind the record form: trashing a record while handling version conflicts, undoing a
 * resumed edit, starting the live timer with any permission prompt it needs, and holding back a
 * resume until it is confirmed. They share state with the screen only through the Compose state
 * holders the caller passes in, read and written through small accessor functions. Busy flags keep
 * actions from overlapping: trashFromForm refuses to start while another trash, save or load runs,
 * and undoEditResume raises its own flag before leaving. trashFromForm runs its work in a
 * coroutine and moves to the main thread only to navigate.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.TraceStaleException
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.purposeExplained
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Soft-deletes the record so it can be undone, then leaves the form. Does
 * nothing while a trash, a save or a load is already under way. A stale
 * conflict either reports that the record was deleted elsewhere or reloads
 * the latest copy into the form and tells the parent to check it.
 */
private fun trashFromForm(
    recordId: String?,
    scope: CoroutineScope,
    trashing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    viewModel: RecordFormViewModel,
    recordType: String,
    context: Context,
    baseUpdatedAt: MutableLongState,
    navController: NavHostController,
    formError: MutableState<String>,
    loadFailed: MutableState<Boolean>,
    marks: PaperMarks,
    bottle: BottleDraft,
    supply: SupplyDraft,
    diaper: DiaperDraft,
    care: CareDraft,
    recordedByLabel: MutableState<String>,
    originalCreatedAt: MutableLongState,
    note: MutableState<String>,
    photoPath: MutableState<String>,
    timerBindingReady: MutableState<Boolean>,
    baby: MutableState<BabyEntity?>,
    savedLeftSeconds: MutableIntState,
    savedRightSeconds: MutableIntState,
    lastSide: MutableState<String?>,
    endTimeMillis: MutableLongState,
    endTimeTouched: MutableState<Boolean>,
    startTimeMillis: MutableLongState,
    timeMillis: MutableLongState,
    savedSleepSeconds: MutableIntState,
    sleepPosition: MutableState<String>,
    savedWalkSeconds: MutableIntState,
) {
    // The trashing flag is raised below before the coroutine starts, so a second tap that arrives
    // before the first trash finishes returns here.
    if (isTrashing(trashing) || isSaving(saving) || isLoading(loading)) return
    // A form with no record id has nothing to trash, and requireNotNull throws
    // IllegalArgumentException outside the coroutine and its catch blocks.
    val id = requireNotNull(recordId)
    // Raised synchronously, before launch, so the guard above already sees it on the next call.
    setTrashing(trashing, true)
    scope.launch {
        try {
            // The base updated-at is the version the form loaded, so a newer copy elsewhere
            // surfaces as TraceStaleException. A malformed id makes UUID.fromString throw inside
            // the try, so it ends in the generic error branch.
            val result = viewModel.trashForUndo(UUID.fromString(id), readBaseUpdatedAt(baseUpdatedAt))
            // Refresh the home-screen widget that shows this record type.
            if (recordType == "bottle") {
                // Only bottle and diaper records refresh a widget; every other type skips both
                // calls.
                WidgetRefresh.bottle(context)
            } else if (recordType == "diaper") {
                WidgetRefresh.diaper(context)
            }
            // Leave the form on the main thread, handing on what the undo needs.
            withContext(Dispatchers.Main.immediate) {
                // The two parts of the pair from trashForUndo go to navigateAfterTrash unchanged.
                // On success the trashing flag stays set because the form is being left.
                navigateAfterTrash(navController, result.first, result.second)
            }
        } catch (ce: CancellationException) {
            setTrashing(trashing, false)
            throw ce
        } catch (staleEx: TraceStaleException) {
            setTrashing(trashing, false)
            if (staleEx.latest.deleted) {
                // Already deleted elsewhere: say so and mark the form as failed to load.
                setFormError(formError, context.getString(R.string.copy_a_family_member_deleted_this_record))
                setLoadFailed(loadFailed, true)
            } else {
                // Every form holder, including baseUpdatedAt, is filled from staleEx.latest rather
                // than from the copy that was first loaded.
                populateForm(
                    marks,
                    context,
                    bottle,
                    supply,
                    diaper,
                    care,
                    recordedByLabel,
                    originalCreatedAt,
                    baseUpdatedAt,
                    note,
                    photoPath,
                    recordType,
                    viewModel,
                    id,
                    timerBindingReady,
                    baby,
                    savedLeftSeconds,
                    savedRightSeconds,
                    lastSide,
                    endTimeMillis,
                    endTimeTouched,
                    startTimeMillis,
                    timeMillis,
                    savedSleepSeconds,
                    sleepPosition,
                    savedWalkSeconds,
                    staleEx.latest,
                )
                // The notice is set after the form is repopulated, so the parent reads it next to
                // the values it is asked to check.
                setFormError(formError, context.getString(R.string.copy_a_family_member_updated_this_check_then__2))
            }
        } catch (e: Exception) {
            // Any other failure clears the flag so the user can try again. parentError builds the
            // message from the context, a tag, a fallback text, the exception and the
            // record_delete_failed resource.
            setTrashing(trashing, false)
            setFormError(
                formError,
                parentError(
                    context,
                    "Record",
                    "删除记录失败",
                    e,
                    R.string.record_delete_failed,
                ),
            )
        }
    }
}

/**
 * Undoes a resumed edit: resets the timing session, clears every saved
 * timer duration and leaves the form.
 */
private fun undoEditResume(
    context: Context,
    recordId: String,
    navController: NavHostController,
    undoing: MutableState<Boolean>,
    savedLeftSeconds: MutableIntState,
    savedRightSeconds: MutableIntState,
    savedSleepSeconds: MutableIntState,
    savedWalkSeconds: MutableIntState,
    savedPumpSeconds: MutableIntState,
    savedTummySeconds: MutableIntState,
    savedBathSeconds: MutableIntState,
) {
    // The undoing flag is set first and never cleared here, because the form is popped at the end.
    setUndoing(undoing, true)
    // The session tied to this record id is reset before the saved durations are zeroed. All seven
    // counters go to 0 so nothing from the resumed edit remains in the form state.
    resetSession(context, recordId)
    setSavedLeftSeconds(savedLeftSeconds, 0)
    setSavedRightSeconds(savedRightSeconds, 0)
    setSavedSleepSeconds(savedSleepSeconds, 0)
    setSavedWalkSeconds(savedWalkSeconds, 0)
    setSavedPumpSeconds(savedPumpSeconds, 0)
    setSavedTummySeconds(savedTummySeconds, 0)
    setSavedBathSeconds(savedBathSeconds, 0)
    // Every step runs synchronously on the caller's thread, and nothing is launched.
    navController.popBackStack()
}

/**
 * Plain read and write accessors for a prompt's visibility flag.
 */
private fun isPromptShown(state: MutableState<Boolean>): Boolean = state.value
private fun setPromptShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Makes sure the live timer session runs, first asking for the notification
 * permission or the overlay grant when one of them is still needed.
 */
private fun ensureLiveTimerSession(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    notificationPrompt: MutableState<Boolean>,
    overlayPrompt: MutableState<Boolean>,
    recordType: String,
) {
    // The notification permission only matters while live timers are enabled.
    val prompt = liveStartPrompt(
        needNotificationPermission =
            LiveTimerStore.isEnabled() && FeedOverlayLauncher.shouldAskNotificationPermission(context),
        needOverlayPermission = FeedOverlayLauncher.shouldPromptFor(context, recordType),
    )
    // liveStartPrompt picks at most one prompt, so only one of the two requests is shown per call.
    when (prompt) {
        LiveStartPrompt.Notification -> {
            // Once the purpose has been explained, ask the system directly;
            // otherwise show the explanation first.
            if (purposeExplained(context, PurposeKind.Notification)) {
                FeedOverlayLauncher.markNotificationAsked(context)
                // The ask is recorded before the system dialog opens, so it counts as asked
                // however the user answers.
                launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                setNotificationPromptShown(notificationPrompt, true)
            }
        }
        // The overlay grant is only flagged for display here, and the parent's prompt acts on it.
        LiveStartPrompt.Overlay -> setOverlayPromptShown(overlayPrompt, true)
        LiveStartPrompt.None -> Unit
    }
    // The live timer is ensured whatever prompt was chosen, even while a permission request is
    // still pending.
    LiveTimerLauncher.ensure(context)
}

/**
 * Runs [onResume] right away, unless an edit that is not busy and not yet
 * confirmed needs a confirmation first; then the action is parked until the
 * parent confirms.
 */
private fun guardEditResume(
    isEditing: Boolean,
    resumeConfirmShown: MutableState<Boolean>,
    lastEditedAt: MutableLongState,
    pendingResumeAction: MutableState<(() -> Unit)?>,
    isBusy: Boolean,
    onResume: () -> Unit,
) {
    // For example, while editing and not busy, with the dialog not yet shown and
    // editResumeNeedsConfirm returning true for the last edit time and now, the action is parked.
    // If the dialog is already showing, or the form is busy, it runs at once.
    val needsGate = isEditing &&
        !isBusy &&
        !isResumeConfirmShown(resumeConfirmShown) &&
        editResumeNeedsConfirm(
            lastEditedAt = readLastEditedAt(lastEditedAt),
            nowMillis = System.currentTimeMillis(),
        )
    if (needsGate) {
        // Only one action is kept, and a newer call replaces any action still pending.
        setPendingResumeAction(pendingResumeAction, onResume)
    } else {
        onResume()
    }
}
