package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceStaleException
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves the diary form as a new trace or as an edit of the bound one, then navigates to the saved
 * day; the saving flag guards against double taps and is cleared whatever the outcome.
 */
private fun saveDiaryForm(
    busy: Boolean,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    savingState: MutableState<Boolean>,
    contentState: MutableState<String>,
    formErrorState: MutableState<String?>,
    zone: ZoneId,
    model: RecordFormViewModel,
    context: Context,
    dayState: MutableState<LocalDate>,
    boundDataState: MutableState<DiaryRecordData?>,
    moodState: MutableState<String>,
    weatherState: MutableState<String>,
    boundState: MutableState<TraceEntity?>,
    navController: NavHostController,
) {
    val baby by babyState
    var saving by savingState
    val content by contentState
    var formError by formErrorState
    val day by dayState
    val boundData by boundDataState
    val mood by moodState
    val weather by weatherState
    val bound by boundState

    // With no baby selected the call returns silently, with no error shown.
    val b = baby ?: return
    // Repeated taps while a save runs, an outside busy flag, or blank content all end here without
    // touching formError.
    if (saving || busy || content.isBlank()) return
    // Set before launching, so a second tap in the same frame already hits the guard above.
    saving = true
    formError = null
    scope.launch {
        try {
            val now = System.currentTimeMillis()
            // keepMillis carries the bound entry's stored time (null for a new diary), so
            // diaryWriteTime can reuse it rather than always taking the current time.
            val writeTime = diaryWriteTime(
                day = day,
                today = LocalDate.now(zone),
                nowMillis = now,
                zone = zone,
                keepMillis = boundData?.time,
            )
            val recordData: RecordData = DiaryRecordData(
                dateStr = day.toString(),
                content = content,
                mood = mood.trim(),
                time = writeTime,
                weather = weather.trim(),
            )
            // Read once so the id, createdAt, create flag and expectedUpdatedAt all come from the
            // same snapshot, even if boundState changes while the coroutine runs.
            val existing = bound
            val trace = TraceEntity(
                id = existing?.id ?: UUID.randomUUID(),
                babyId = b.id,
                type = "diary",
                occurredAt = writeTime,
                note = "",
                unit = "",
                inputMode = "",
                // An edit keeps the bound trace's creation time.
                createdAt = existing?.createdAt ?: now,
            )
            // expectedUpdatedAt = 0L for create (row is new); for an edit, the bound trace's
            // updatedAt, so a stale row throws TraceStaleException.
            model.save(
                trace = trace,
                recordData = recordData,
                create = existing == null,
                expectedUpdatedAt = existing?.updatedAt ?: 0L,
            )
            // Navigation must happen on the main thread; immediate dispatch skips a re-post when
            // the coroutine is already there.
            withContext(Dispatchers.Main.immediate) {
                saveNavigate(navController, day)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still propagates; the broad Exception handler below would
            // otherwise turn it into a form error.
            throw e
        } catch (e: TraceStaleException) {
            // A stale row shows the generic save-failed text directly, without going through
            // parentError.
            formError = context.getString(R.string.common_save_failed)
        } catch (e: Exception) {
            // Any other failure becomes a message built by parentError from the exception.
            formError = context.parentError(
                "Record",
                "保存日记失败",
                e,
                R.string.common_save_failed,
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the form never stays locked.
            saving = false
        }
    }
}

/**
 * Moves the bound diary to the recycle bin, then navigates with the returned id and time so the
 * move can be undone.
 */
private fun trashDiaryForm(
    scope: CoroutineScope,
    boundState: MutableState<TraceEntity?>,
    trashingState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    model: RecordFormViewModel,
    context: Context,
    navController: NavHostController,
    formErrorState: MutableState<String?>,
) {
    val bound by boundState
    var trashing by trashingState
    val saving by savingState
    var formError by formErrorState

    // Throws IllegalStateException when nothing is bound, even before the busy check below.
    val trace = checkNotNull(bound) { "没有可移入回收站的日记" }
    // Trash and save exclude each other through the two flags.
    if (trashing || saving) return
    trashing = true
    scope.launch {
        try {
            // The bound updatedAt goes along with the id; the pair that comes back drives the undo
            // navigation.
            val (traceId, occurredAt) = model.trashForUndo(trace.id, trace.updatedAt)
            withContext(Dispatchers.Main.immediate) {
                trashNavigate(navController, traceId, occurredAt)
            }
        } catch (e: CancellationException) {
            // Reset only on failure or cancellation; after success trashing stays true, so further
            // taps return early.
            trashing = false
            throw e
        } catch (e: Exception) {
            trashing = false
            formError = context.parentError(
                "Record",
                "日记移入回收站失败",
                e,
                R.string.common_unknown_error,
            )
        }
    }
}

/**
 * Hides a mood category, clears it from the form at once, then persists the hide in the
 * background.
 */
private fun hideMoodAndNotify(
    category: String,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    pendingMoodState: MutableState<String?>,
    moodInputState: MutableState<String>,
    moodEditingState: MutableState<Boolean>,
    moodState: MutableState<String>,
    boundDataState: MutableState<DiaryRecordData?>,
    context: Context,
) {
    val baby by babyState
    var pendingMood by pendingMoodState
    var moodInput by moodInputState
    var moodEditing by moodEditingState
    var mood by moodState
    val boundData by boundDataState

    // Throws before any state changes when no baby is chosen.
    val b = checkNotNull(baby) { "日记还没选定宝宝" }
    // Any pending mood choice is dropped once a category is hidden.
    pendingMood = null
    // A hidden category cannot stay in the edit field.
    if (moodInput.trim() == category) {
        moodInput = ""
        moodEditing = false
    }
    // moodAfterHide receives the current mood, the saved mood of the bound diary (null for a new
    // one) and the hidden category.
    mood = DiaryRules.moodAfterHide(mood, boundData?.mood, category)
    // Local fields are already updated, so the form reflects the hide without waiting for this
    // save.
    scope.launch {
        moodHideSave(context, b, category)
    }
}

/**
 * Same steps as hideMoodAndNotify, applied to the weather fields.
 */
private fun hideWeatherAndNotify(
    category: String,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    pendingWeatherState: MutableState<String?>,
    weatherInputState: MutableState<String>,
    weatherEditingState: MutableState<Boolean>,
    weatherState: MutableState<String>,
    boundDataState: MutableState<DiaryRecordData?>,
    context: Context,
) {
    val baby by babyState
    var pendingWeather by pendingWeatherState
    var weatherInput by weatherInputState
    var weatherEditing by weatherEditingState
    var weather by weatherState
    val boundData by boundDataState

    val b = checkNotNull(baby) { "日记还没选定宝宝" }
    // Any pending weather choice is dropped once a category is hidden.
    pendingWeather = null
    // A hidden category cannot stay in the edit field.
    if (weatherInput.trim() == category) {
        weatherInput = ""
        weatherEditing = false
    }
    // The saved weather of the bound diary is null when creating, so only the current value and
    // the category matter then.
    weather = DiaryRules.weatherAfterHide(weather, boundData?.weather, category)
    // Persisting the hide does not block the already updated form.
    scope.launch {
        weatherHideSave(context, b, category)
    }
}
