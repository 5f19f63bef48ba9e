/*
 * Shows, loads and saves one custom-type record, either a new one for a given type and baby or an
 * existing trace opened by id. Every form field lives in remembered state inside one composable. A
 * load effect fills that state from the trace or the type row, and may restore fields from a kept
 * CustomTimer session; a second effect then takes the leave baseline from the loaded fields. The
 * measure (none, number or timer) decides which inputs appear and how onSave builds
 * CustomRecordData. Timer figures come from the live CustomTimer state when it is attached to this
 * form, and from the saved start, end and seconds otherwise.
 */
package com.cyvador.bubbook.ui.custom

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.custom.CustomTypeColors
import com.cyvador.bubbook.data.datastore.keepScreenOnKeyCustom
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.traces.isTimer
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.AppDateTimePickerSheet
import com.cyvador.bubbook.ui.components.OverlayPermissionDialog
import com.cyvador.bubbook.ui.components.PurposeDialog
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.liveTypeDecor
import com.cyvador.bubbook.ui.components.sketch.KeepAwakeButton
import com.cyvador.bubbook.ui.components.sketch.rememberKeepScreenOnBinding
import com.cyvador.bubbook.ui.record.FormLeaveSnapshot
import com.cyvador.bubbook.ui.record.LiveLeaveState
import com.cyvador.bubbook.ui.record.LocalPhotoNeedsMembership
import com.cyvador.bubbook.ui.record.NumberInputDialog
import com.cyvador.bubbook.ui.record.RecordPaperLayout
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.record.customTagPrefill
import com.cyvador.bubbook.ui.record.parseFeedMinutes
import com.cyvador.bubbook.ui.record.recordPickerMax
import com.cyvador.bubbook.ui.record.toLocalDateTime
import com.cyvador.bubbook.ui.settings.MembershipPaywallDialog
import com.cyvador.bubbook.ui.settings.rememberBabyOnMemberPlan
import com.cyvador.bubbook.ui.settings.rememberIsMember
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.timer.LiveTimerActions
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.overlayKeyCustom
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.ui.components.purposeExplained
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.record.LiveStartPrompt
import com.cyvador.bubbook.ui.record.formLeaveNeedsConfirm
import com.cyvador.bubbook.ui.record.liveStartPrompt
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.ui.components.markPurposeExplained
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.record.liveCustomTypeIdOrNull
import com.cyvador.bubbook.ui.record.toEpochMilli
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.sketch.BigNumberSize
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.RingSize
import com.cyvador.bubbook.ui.components.sketch.TypeGlyph
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.TimerRing
import com.cyvador.bubbook.ui.record.BigNumberField
import com.cyvador.bubbook.ui.record.HeroTime
import com.cyvador.bubbook.ui.record.MeasureHead
import com.cyvador.bubbook.ui.record.NoteLine
import com.cyvador.bubbook.ui.record.PhotoLine
import com.cyvador.bubbook.ui.record.RecordHero
import com.cyvador.bubbook.ui.record.TimeLine
import com.cyvador.bubbook.ui.record.formatSleepClock
import com.cyvador.bubbook.ui.record.ringFace
import com.cyvador.bubbook.ui.record.ringSweep

/**
 * A non-null traceId puts the form in edit mode. Without it, customTypeIdArg is required, and
 * formBabyId, when given, replaces the type's own baby. onLiveLeaveHint receives the live timer
 * state when a new, attached timer record is left unsaved.
 */
@Composable
fun CustomRecordFormScreen(
    navController: NavHostController,
    traceId: String? = null,
    formBabyId: String? = null,
    customTypeIdArg: String? = null,
    onLiveLeaveHint: (LiveLeaveState) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalAppPalette.current
    // Keyed on context, so recomposition reuses the same repository instances unless the context
    // changes.
    val traceRepo = remember(context) { TraceRepository(context) }
    val typeRepo = remember(context) { CustomRecordRepository(context) }
    val babyRepo = remember(context) { BabyRepository(context) }
    val isEdit = traceId != null

    var recordedByLabel by remember { mutableStateOf<String?>(null) }
    var babyId by remember { mutableStateOf<UUID?>(null) }
    var typeRow by remember { mutableStateOf<CustomRecordTypeEntity?>(null) }
    var typeDeleted by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var ready by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Holds the loaded row's updatedAt and is passed to saveCustom and trash; it stays 0 for a new
    // record.
    var baseUpdatedAt by remember { mutableLongStateOf(0L) }
    var createdAt by remember { mutableLongStateOf(0L) }
    var showLeave by remember { mutableStateOf(false) }
    // Stays null until the baseline effect runs; requestClose treats a null baseline as not dirty.
    var leaveBase by remember { mutableStateOf<FormLeaveSnapshot?>(null) }
    var blockedLive by remember { mutableStateOf<String?>(null) }
    var trashing by remember { mutableStateOf(false) }
    var showAbandonLive by remember { mutableStateOf(false) }
    val overlayPrompt = remember { mutableStateOf(false) }
    var showOverlayPermission by overlayPrompt
    val notifPrompt = remember { mutableStateOf(false) }
    var showNotifPurpose by notifPrompt
    val paywallPrompt = remember { mutableStateOf(false) }
    var showPaywall by paywallPrompt
    val isMember = rememberIsMember()
    val babyOnPlan = rememberBabyOnMemberPlan(babyId)
    val occupyingNotice = remember { mutableStateOf<String?>(null) }
    var occupyingMessage by occupyingNotice
    val pendingStart = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Defaults to now for a new record and is replaced by the stored time when editing or by the
    // session start when a live session is restored.
    var timeMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var amountText by remember { mutableStateOf("") }
    var selectedTag by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    var photoPath by remember { mutableStateOf("") }
    var pickerTarget by remember { mutableStateOf<String?>(null) }
    var snapName by remember { mutableStateOf("") }
    var snapIcon by remember { mutableStateOf("") }
    var snapColor by remember { mutableStateOf("") }
    // Starts from the argument so customTimerAttached can match a live session before loading
    // finishes.
    var snapTypeId by remember { mutableStateOf(customTypeIdArg ?: "") }
    // The saved timer fields are used whenever no live timer is attached. They are set by loading,
    // by the end-time picker and by the minutes dialog.
    var savedTimerSec by remember { mutableIntStateOf(0) }
    var savedTimerStart by remember { mutableLongStateOf(0L) }
    var savedTimerEnd by remember { mutableLongStateOf(0L) }
    var showMinutesEdit by remember { mutableStateOf(false) }
    // Remembers the measure the stored record was written with, independent of what the type row
    // says now.
    var recordIsTimer by remember { mutableStateOf(false) }
    var recordHasAmount by remember { mutableStateOf(false) }
    // Collected with the lifecycle, so the form recomposes as the shared CustomTimer state
    // changes.
    val timer by CustomTimer.state.collectAsStateWithLifecycle()
    var nowTick by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Ticks the clock while the live timer runs.
    LaunchedEffect(timer.running) {
        // The effect is keyed on running, so it restarts whenever running flips; when it is false
        // the loop is skipped and nowTick keeps its last value.
        while (timer.running) {
            nowTick = System.currentTimeMillis()
            delay(250L)
        }
    }

    // Runs again if any of the three arguments changes. On every early return ready stays false,
    // which keeps the form non-editable.
    LaunchedEffect(traceId, customTypeIdArg, formBabyId) {
        if (traceId != null) {
            // A missing trace becomes loadError rather than an exception.
            val row = traceRepo.getTrace(UUID.fromString(traceId))
            if (row == null) {
                loadError = context.getString(R.string.copy_record_missing)
                return@LaunchedEffect
            }
            // A trace of any other type fails this check and throws out of the effect.
            check(row.type == "custom") { "\u4e0d\u662f\u81ea\u5b9a\u4e49\u8bb0\u5f55" }
            babyId = row.babyId
            val data = RecordDataCodec.decode(row.type, row.recordData) as CustomRecordData
            val existingType = typeRepo.getById(UUID.fromString(data.customTypeId))
            typeRow = existingType
            // A type row that is gone or flagged deleted makes typeBlocked true, which locks every
            // input.
            typeDeleted = existingType == null || existingType.deleted
            snapName = data.name
            snapIcon = data.icon
            snapColor = data.color
            snapTypeId = data.customTypeId
            timeMillis = data.time
            // A record without an amount shows an empty field.
            amountText = data.amount ?: ""
            selectedTag = data.tag
            note = row.note
            photoPath = row.photoPath
            recordedByLabel = row.recordedByLabel
            baseUpdatedAt = row.updatedAt
            createdAt = row.createdAt
            recordIsTimer = data.isTimer()
            recordHasAmount = data.amount != null
            if (data.isTimer()) {
                // A timer record must carry duration, start and end; if any is null, error throws
                // and ready is never set.
                savedTimerSec = data.durationSec ?: error("\u8ba1\u65f6\u8bb0\u5f55\u7f3a\u5c11\u65f6\u957f")
                savedTimerStart = data.startTime ?: error("\u8ba1\u65f6\u8bb0\u5f55\u7f3a\u5c11\u5f00\u59cb")
                savedTimerEnd = data.endTime ?: error("\u8ba1\u65f6\u8bb0\u5f55\u7f3a\u5c11\u7ed3\u675f")
            }
            ready = true
            return@LaunchedEffect
        }
        // A new record cannot be built without a type id, so a null argument throws here.
        val typeId = checkNotNull(customTypeIdArg) {
            "\u65b0\u5efa\u81ea\u5b9a\u4e49\u8bb0\u5f55\u5fc5\u987b\u5e26\u7c7b\u578b"
        }
        val customType = typeRepo.getById(UUID.fromString(typeId))
            ?: error("\u81ea\u5b9a\u4e49\u7c7b\u578b\u4e0d\u5b58\u5728")
        check(!customType.deleted) { "\u5df2\u5220\u9664\u7684\u7c7b\u578b\u4e0d\u80fd\u65b0\u5efa" }
        // The form's baby wins over the type's own baby; if neither resolves to a stored baby, the
        // user is told to create one first.
        val baby = babyRepo.getBabyById(formBabyId?.let { UUID.fromString(it) } ?: customType.babyId)
        if (baby == null) {
            loadError = context.getString(R.string.common_create_baby_first)
            return@LaunchedEffect
        }
        // A type owned by a different baby than the chosen one throws instead of loading.
        check(customType.babyId == baby.id) { "\u7c7b\u578b\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5b9d\u5b9d" }
        babyId = baby.id
        // The recorder label comes from this user's relation to the baby.
        recordedByLabel = babyRepo.myRelation(baby.id)
        recordIsTimer = false
        recordHasAmount = false
        typeRow = customType
        snapName = customType.name
        snapIcon = customType.icon
        snapColor = customType.color
        snapTypeId = customType.id.toString()
        // A kept live session of this type and baby restores its draft fields.
        val live = CustomTimer.state.value
        // A kept session matches only when both its type id and its baby id equal this form's,
        // compared as strings.
        if (live.shouldKeepSession() &&
            live.customTypeId == customType.id.toString() &&
            live.sessionBabyId == baby.id.toString()
        ) {
            selectedTag = live.tag
            note = live.note
            photoPath = live.photoPath
            // The record time becomes the session start, so the form shows when the live timer
            // began.
            timeMillis = live.sessionStartedAtMs
            ready = true
            return@LaunchedEffect
        }
        // With no tag options there is nothing to prefill.
        val options = customType.tagOptions()
        if (options.isEmpty()) {
            ready = true
            return@LaunchedEffect
        }
        val latest = traceRepo.latestCustom(baby.id, customType.id)
        // customTagPrefill chooses the starting tag from the latest record's tag and the current
        // options.
        selectedTag = customTagPrefill(latest?.tag, options)
        ready = true
    }

    val type = typeRow
    // The measure a saved record was written with; null for a new record.
    val recordMeasure = when {
        recordIsTimer -> "timer"
        recordHasAmount -> "number"
        // A number record saved with an empty amount stores no amount, so it still matches a
        // number type.
        isEdit -> if (type?.measure == "number") "number" else "none"
        else -> null
    }
    // When editing, the record's own measure wins; a new record uses the type's measure, falling
    // back to "none" until the type loads.
    val measure = if (isEdit && recordMeasure != null) recordMeasure else type?.measure ?: "none"
    // In the example above, the type's "timer" differs from the record's "number", so
    // measureChanged is true and saving is refused.
    val measureChanged = isEdit && type != null && recordMeasure != null && type.measure != recordMeasure
    val typeBlocked = typeDeleted || measureChanged
    // True when the shared timer state belongs to this trace, baby and type id as judged by
    // customTimerAttached.
    val liveTimer = customTimerAttached(timer, traceId, babyId?.toString(), snapTypeId)
    // A new timer record whose session has started but is not yet tied to a trace offers the
    // abandon action in the top bar.
    val pendingFinish = !isEdit && measure == "timer" && liveTimer && timer.started && timer.sessionTraceId == null
    // Live elapsed time is recomputed from nowTick on each tick; otherwise the stored seconds are
    // shown.
    val elapsedSec = if (measure == "timer") {
        if (liveTimer) CustomTimer.snapshot(timer, nowTick) else savedTimerSec
    } else {
        0
    }

    // Builds the string that is compared against the leave baseline. With tag null, amount "",
    // time 1000 and no saved span, it gives "||1000|0-0". A new live record uses only the session
    // start, so the ticking timer alone never marks the form dirty.
    fun customLeaveContent(): String {
        val span = if (!isEdit && liveTimer) "${timer.sessionStartedAtMs}" else "$savedTimerStart-$savedTimerEnd"
        return listOf(selectedTag.orEmpty(), amountText, timeMillis.toString(), span).joinToString("|")
    }

    // Reads CustomTimer.state.value directly, so a call from a click handler sees the newest state
    // rather than the last composed one.
    fun currentLiveLeaveState(): LiveLeaveState {
        if (measure != "timer" || !liveTimer) return LiveLeaveState.None
        val live = CustomTimer.state.value
        return when {
            live.running -> LiveLeaveState.Running
            live.started -> LiveLeaveState.Paused
            else -> LiveLeaveState.None
        }
    }

    // The live-state hint is sent on unsaved exits from a new record whose timer is attached to
    // this form.
    fun close(saved: Boolean) {
        if (!saved && !isEdit && measure == "timer" && liveTimer) {
            onLiveLeaveHint(currentLiveLeaveState())
        }
        navController.popBackStack()
    }

    // Ignored while a save or trash is in flight. Leaving asks first when the fields differ from
    // the baseline or when a live session is running or paused.
    fun requestClose() {
        if (saving || trashing) return
        val base = leaveBase
        val dirty = base != null && base != FormLeaveSnapshot(note, photoPath, customLeaveContent())
        if (dirty || currentLiveLeaveState() != LiveLeaveState.None) {
            showLeave = true
        } else {
            close(false)
        }
    }

    // A cancelled pick returns a null uri and leaves the current photo unchanged.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) photoPath = uri.toString()
    }

    // Takes the unchanged baseline once the form has loaded and drawn a frame.
    LaunchedEffect(ready) {
        // Takes the baseline once: it skips until loading is done and never overwrites an existing
        // baseline.
        if (!ready || leaveBase != null) return@LaunchedEffect
        // Waiting one frame lets the fields set by the load effect settle before they are
        // captured.
        withFrameNanos { }
        leaveBase = FormLeaveSnapshot(note, photoPath, customLeaveContent())
    }

    // The result is ignored; LiveTimerLauncher.ensure runs whether or not the permission was
    // granted.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        LiveTimerLauncher.ensure(context)
    }

    // Disabled while any dialog, picker or save is active, so those handle back themselves.
    BackHandler(
        enabled = !showLeave && !showAbandonLive && !showPaywall && !showOverlayPermission &&
            !showNotifPurpose && occupyingMessage == null && pickerTarget == null && !showMinutesEdit && !saving,
    ) { requestClose() }

    // Shows a saved-on month and day only for an existing record with a real time.
    val savedOnText = if (isEdit && timeMillis > 0L) {
        val date = timeMillis.toLocalDateTime().toLocalDate()
        stringResource(R.string.form_saved_on, stringResource(R.string.date_month_day, date.monthValue, date.dayOfMonth))
    } else {
        null
    }
    // The deleted banner takes priority over the measure-changed banner when both apply.
    val bannerText = if (typeBlocked) {
        stringResource(
            if (typeDeleted) R.string.custom_type_deleted_banner else R.string.custom_type_measure_changed_banner,
        )
    } else {
        null
    }
    // The start shown prefers the live session start, then the saved start, then the record time.
    val timerStartMs = when {
        liveTimer && timer.sessionStartedAtMs > 0L -> timer.sessionStartedAtMs
        savedTimerStart > 0L -> savedTimerStart
        else -> timeMillis
    }
    // While running, the end follows nowTick; when paused, it is the last pause. Otherwise the
    // saved end is used, and 0 displays as "--".
    val timerEndMs = when {
        liveTimer && timer.running -> nowTick
        liveTimer && timer.lastPausedAtMs > 0L -> timer.lastPausedAtMs
        savedTimerEnd > 0L -> savedTimerEnd
        else -> 0L
    }
    // The keep-awake key exists for loaded, unblocked timer forms with a known type id; a null key
    // hides the button.
    val keepKey = if (ready && measure == "timer" && !typeBlocked && snapTypeId.isNotBlank()) {
        keepScreenOnKeyCustom(snapTypeId)
    } else {
        null
    }
    val (keepScreenPref, toggleKeepScreenOn) = rememberKeepScreenOnBinding(keepKey)

    // Does nothing while already saving, before the baby and type are known, or when the measure
    // has changed since the record was saved.
    val onSave: () -> Unit = {
        val owner = babyId
        val currentType = type
        if (!saving && owner != null && currentType != null && !measureChanged) {
            saving = true
            errorText = null
            scope.launch {
                val timed = measure == "timer"
                // now is read once, so the end time and durationSec describe the same instant.
                val now = System.currentTimeMillis()
                val start = if (liveTimer) timer.sessionStartedAtMs else savedTimerStart
                // A running live timer ends at the moment of saving; a paused one ends at its last
                // pause.
                val end = if (liveTimer) {
                    if (timer.running) now else timer.lastPausedAtMs
                } else {
                    savedTimerEnd
                }
                val invalid = when {
                    timed && (start <= 0L || end < start) -> "先开始计时，或补上起止和时长"
                    else -> null
                }
                if (invalid != null) {
                    errorText = invalid
                    saving = false
                    return@launch
                }
                // Timed records take their time from the start. The amount is trimmed and kept
                // only for the number measure when non-empty, with the type's unit; otherwise both
                // are null.
                val data = CustomRecordData(
                    customTypeId = currentType.id.toString(),
                    name = snapName,
                    icon = snapIcon,
                    color = snapColor,
                    time = if (timed) start else timeMillis,
                    amount = amountText.trim().takeIf { measure == "number" && it.isNotEmpty() },
                    unit = currentType.numberUnit.takeIf { measure == "number" && amountText.trim().isNotEmpty() },
                    tag = selectedTag,
                    durationSec = if (timed) {
                        // Takes the live elapsed seconds at the same now that set the end time.
                        if (liveTimer) CustomTimer.snapshot(timer, now) else savedTimerSec
                    } else {
                        null
                    },
                    startTime = if (timed) start else null,
                    endTime = if (timed) end else null,
                )
                // A failed save keeps the form open and shows the exception message, or a fallback
                // string when the message is null.
                runCatching {
                    traceRepo.saveCustom(
                        traceId?.let(UUID::fromString),
                        owner,
                        data,
                        note,
                        photoPath,
                        createdAt,
                        baseUpdatedAt,
                    )
                }.onSuccess {
                    // The live timer is cleared only after a successful save of a record it was
                    // attached to.
                    if (liveTimer) CustomTimer.clear(context)
                    navController.popBackStack()
                }.onFailure {
                    errorText = it.message ?: context.getString(R.string.copy_record_missing)
                }
                // Runs after both outcomes, including after popBackStack on success.
                saving = false
            }
        }
    }

    // Null when there is no keep-awake key, so no button appears.
    val keepAction: (@Composable () -> Unit)? = if (keepKey != null) {
        { KeepAwakeButton(keepScreenPref, toggleKeepScreenOn) }
    } else {
        null
    }
    // Edit mode gets a trash button; a new record with a pending live session gets the abandon
    // button instead.
    val topAction: (@Composable () -> Unit)? = if (isEdit && ready) {
        {
            TextButton(
                onClick = {
                    trashing = true
                    errorText = null
                    scope.launch {
                        // Trashing passes baseUpdatedAt just as saving does, and on success the
                        // form closes.
                        runCatching { traceRepo.trash(UUID.fromString(traceId), baseUpdatedAt) }
                            .onSuccess { navController.popBackStack() }
                            .onFailure { errorText = it.message ?: context.getString(R.string.copy_record_missing) }
                        // Reset after both outcomes, so the trash button is enabled again after a
                        // failure.
                        trashing = false
                    }
                },
                enabled = !saving && !trashing,
            ) { Text("🗑") }
        }
    } else if (pendingFinish) {
        {
            TextButton(onClick = { showAbandonLive = true }) {
                Text(stringResource(R.string.copy_abandon_live))
            }
        }
    } else {
        null
    }

    // A save or trash error is shown in place of loadError when both exist.
    RecordPaperLayout(
        snapName,
        savedOnText,
        LocalDate.now(),
        errorText ?: loadError,
        saving,
        !saving,
        recordedByLabel,
        ::requestClose,
        onSave,
        Modifier.testTag("screen_record_custom"),
        ready && !typeBlocked,
        keepAction,
        topAction,
    ) {
        val editable = ready && !typeBlocked
        // Non-members, or babies not on the member plan, get the paywall instead of the end-time
        // and minutes editors.
        val locked = !isMember || !babyOnPlan
        // The photo line reads whether attaching a photo needs membership (the inverse of canAttachPhoto).
        CompositionLocalProvider(LocalPhotoNeedsMembership provides !MembershipAccess.canAttachPhoto(isMember, babyOnPlan)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            CustomRecordBody(
                typeBlocked, bannerText, measure == "timer", snapIcon.ifBlank { "star" }, snapColor.ifBlank { CustomTypeColors.DEFAULT }, elapsedSec,
                liveTimer && timer.running, liveTimer && timer.started,
                {
                    beginCustomTimer(
                        !editable, liveTimer, isEdit, context, snapName, notificationPermission, mutableStateOf(snapTypeId),
                        pendingStart, occupyingNotice, mutableLongStateOf(timeMillis), mutableStateOf(traceId?.let(UUID::fromString)),
                        mutableStateOf(babyId?.toString().orEmpty()), mutableStateOf(snapIcon), mutableStateOf(snapColor), notifPrompt, overlayPrompt,
                    )
                },
                { if (editable) { if (locked) showPaywall = true else showMinutesEdit = true } },
                timerStartMs, timerEndMs, { if (editable) pickerTarget = "start" },
                { if (editable) { if (locked) showPaywall = true else pickerTarget = "end" } },
                timeMillis, { if (editable) pickerTarget = "start" },
                measure == "number", type?.numberTitle, type?.numberUnit.orEmpty(), amountText, { amountText = it; it }, {},
                type?.tagTitle, type?.tagOptions().orEmpty(), selectedTag, { if (editable) selectedTag = it }, true,
                note, { if (editable) note = it }, photoPath,
                { if (editable) pickPhoto(isMember, babyOnPlan, photoPicker, paywallPrompt) },
                { if (editable) photoPath = "" },
            )
        }
        }
    }

    if (showLeave) {
        // A live session switches the dialog to its own texts and a non-destructive style.
        val leaveState = currentLiveLeaveState()
        val live = leaveState != LiveLeaveState.None
        // Confirming leaves through close(false), so an attached new timer still sends the leave
        // hint.
        AppConfirmDialog(
            title = stringResource(if (live) R.string.form_leave_live_title else R.string.form_leave_title),
            message = stringResource(
                when (leaveState) {
                    LiveLeaveState.None -> R.string.form_leave_body
                    LiveLeaveState.Running -> R.string.form_leave_live_body_running
                    LiveLeaveState.Paused -> R.string.form_leave_live_body_paused
                },
            ),
            confirmText = stringResource(if (live) R.string.form_leave_live_confirm else R.string.form_leave_discard),
            dismissText = stringResource(if (live) R.string.form_leave_live_stay else R.string.form_leave_stay),
            confirmIsDanger = !live,
            onConfirm = {
                showLeave = false
                close(false)
            },
            onDismiss = { showLeave = false },
        )
    }

    if (showAbandonLive) {
        // Abandoning discards the live session through CustomTimer.abandon and pops the screen
        // without calling close, so no leave hint is sent.
        AppConfirmDialog(
            title = stringResource(R.string.home_abandon_live_title),
            message = stringResource(R.string.home_abandon_live_body),
            confirmText = stringResource(R.string.copy_abandon_live),
            confirmIsDanger = true,
            onConfirm = {
                showAbandonLive = false
                CustomTimer.abandon(context)
                navController.popBackStack()
            },
            onDismiss = { showAbandonLive = false },
        )
    }

    if (showOverlayPermission) {
        OverlayPermissionDialog { showOverlayPermission = false }
    }

    if (showPaywall) {
        // The first callback opens the membership route; the second only dismisses the dialog.
        MembershipPaywallDialog(
            {
                showPaywall = false
                navController.navigate("membership")
            },
            { showPaywall = false },
        )
    }

    if (showNotifPurpose) {
        PurposeDialog(
            PurposeKind.Notification,
            { requestNotificationPermission(context, notificationPermission, notifPrompt) },
            { showNotifPurpose = false },
        )
    }

    occupyingMessage?.let { message ->
        val runningTitle = stringResource(R.string.home_activity_running_title)
        val endAndStart = stringResource(R.string.home_activity_end_start)
        val viewLabel = stringResource(R.string.home_activity_view)
        val cancelLabel = stringResource(R.string.action_cancel)
        // The occupying session is looked up here only to choose the dialog's decoration.
        val occupying = TimerSessions.occupyingLive("custom", snapTypeId)
        // Confirm ends the occupying session and shows any error on the form. View leaves through
        // close. Cancel just clears both messages.
        AppConfirmDialog(
            title = runningTitle,
            message = message,
            confirmText = endAndStart,
            dismissText = cancelLabel,
            secondaryText = viewLabel,
            decor = liveTypeDecor(occupying?.type),
            onConfirm = {
                occupyingMessage = null
                scope.launch {
                    runCatching { TimerSessions.endOccupying(context, "custom", snapTypeId) }
                        .onSuccess { pendingStart.value?.invoke() }
                        .onFailure { errorText = it.message }
                    blockedLive = null
                }
            },
            onSecondary = {
                occupyingMessage = null
                blockedLive = null
                close(false)
            },
            onDismiss = {
                occupyingMessage = null
                blockedLive = null
            },
        )
    }

    pickerTarget?.let { target ->
        val minTime = LocalDateTime.of(2000, 1, 1, 0, 0)
        val maxTime = recordPickerMax(LocalDateTime.now())
        // The end picker opens at the last pause, then the saved end, then the record time; the
        // start picker opens at the record time.
        val initial = (
            if (target == "end") {
                if (liveTimer && timer.lastPausedAtMs > 0L) {
                    timer.lastPausedAtMs
                } else if (savedTimerEnd > 0L) {
                    savedTimerEnd
                } else {
                    timeMillis
                }
            } else {
                timeMillis
            }
            ).toLocalDateTime()
        AppDateTimePickerSheet(initial, minTime, maxTime, { pickerTarget = null }) { picked ->
            val ms = picked.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            if (target == "end") {
                val start = when {
                    liveTimer && timer.sessionStartedAtMs > 0L -> timer.sessionStartedAtMs
                    savedTimerStart > 0L -> savedTimerStart
                    else -> timeMillis
                }
                // An end before the start is dropped without a message. For a start of 10:00 and a
                // picked end of 10:25, the saved span becomes 1500 seconds. These values are
                // written to the saved fields, but while a live timer is attached the displays
                // still prefer the live values.
                if (ms >= start) {
                    savedTimerStart = start
                    savedTimerEnd = ms
                    savedTimerSec = ((ms - start) / 1000L).toInt()
                }
            } else {
                // The start target moves timeMillis and, for a timer record, the timer start.
                timeMillis = ms
                if (measure == "timer") {
                    if (liveTimer) {
                        CustomTimer.setStartedAt(ms)
                    } else {
                        savedTimerStart = ms
                        if (savedTimerEnd >= ms) savedTimerSec = ((savedTimerEnd - ms) / 1000L).toInt()
                    }
                }
            }
            pickerTarget = null
        }
    }

    if (showMinutesEdit) {
        // The prefilled value rounds to the nearest minute: 89 seconds gives "1" and 90 gives "2".
        // onConfirm returns an error string to keep the dialog open, or null to accept the input.
        NumberInputDialog(
            title = stringResource(R.string.custom_edit_minutes),
            hint = stringResource(R.string.record_minutes_hint_70),
            confirmText = stringResource(R.string.clock_confirm),
            onDismiss = { showMinutesEdit = false },
            onConfirm = { input ->
                val minutes = parseFeedMinutes(input)
                if (minutes == null) {
                    // When parseFeedMinutes rejects the input, the message depends on why: it is
                    // empty, it is not an integer, or the integer is out of range.
                    val trimmed = input.trim()
                    if (trimmed.isEmpty()) {
                        context.getString(R.string.record_enter_minutes)
                    } else if (trimmed.toIntOrNull() == null) {
                        context.getString(R.string.record_enter_int_minutes)
                    } else {
                        context.getString(R.string.copy_minutes_must_be_0_1440)
                    }
                } else {
                    // Minutes are stored as seconds, so 45 becomes 2700. A live timer receives the
                    // value through setElapsedSec; otherwise only the saved seconds change.
                    if (liveTimer) CustomTimer.setElapsedSec(minutes * 60) else savedTimerSec = minutes * 60
                    showMinutesEdit = false
                    null
                }
            },
            initial = if (elapsedSec > 0) ((elapsedSec + 30) / 60).toString() else "",
            keyboardType = KeyboardType.Number,
        )
    }
}

/*
 * Handles closing the custom-record form and starting or stopping its timer. Small readers and
 * writers wrap Compose state holders, and the helper functions combine them with the shared
 * CustomTimer. Closing goes from requestClose through customLeaveContent and
 * formLeaveNeedsConfirm. It ends either in a discard-confirm dialog or in close, which keeps or
 * drops the timer session and then pops the navigation stack. beginCustomTimer checks for a
 * competing live timer, fixes the start time, toggles CustomTimer and then raises at most one
 * permission prompt. Holders are passed rather than values, so every read sees the value current
 * at call time and writes reach the composition.
 */
/**
 * Each reader and writer below only unwraps or assigns the given holder; a write causes anything
 * in the composition that reads that holder to recompose.
 */
private fun readTypeName(state: MutableState<String>) = state.value

private fun readRecordId(state: MutableState<UUID?>) = state.value

private fun readRecordType(state: MutableState<CustomRecordTypeEntity?>) = state.value

private fun readSaving(state: MutableState<Boolean>) = state.value

private fun writeSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAmountText(state: MutableState<String>) = state.value

private fun readNoteText(state: MutableState<String>) = state.value

internal fun readPhotoDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePhotoDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLeaveDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeLeaveDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readElapsedMs(state: MutableLongState): Long {
    return state.longValue
}

internal fun readPausedMs(state: MutableLongState): Long {
    return state.longValue
}

private fun readDiscardDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeDiscardDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLeaveSnapshot(state: MutableState<FormLeaveSnapshot?>): FormLeaveSnapshot? {
    return state.value
}

private fun readPendingAction(state: MutableState<() -> Unit>): () -> Unit {
    return state.value
}

private fun readPurposeShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePurposeShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNotifyDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeNotifyDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlayDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeOverlayPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNotifyPrompt(state: MutableState<Boolean>) = state.value

private fun writeNotifyPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPhotoPrompt(state: MutableState<Boolean>) = state.value

private fun writePhotoPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNoticeMessage(state: MutableState<String?>) = state.value

internal fun readStartMs(state: MutableLongState) = state.longValue

internal fun readSubtitle(state: MutableState<String>) = state.value

internal fun readDraftTitle(state: MutableState<String?>): String? {
    return state.value
}

internal fun readDraftNote(state: MutableState<String?>): String? {
    return state.value
}

internal fun readDraftTag(state: MutableState<String?>): String? {
    return state.value
}

private fun readCategoryLabel(state: MutableState<String?>) = state.value

internal fun readGroupName(state: MutableState<String>): String {
    return state.value
}

internal fun readTagText(state: MutableState<String?>): String? {
    return state.value
}

internal fun readSourceLabel(state: MutableState<String>): String {
    return state.value
}

private fun readPurposeText(state: MutableState<String?>): String? {
    return state.value
}

internal fun readCountIndex(state: MutableIntState): Int {
    return state.intValue
}

internal fun readFallbackStartMs(state: MutableLongState): Long {
    return state.longValue
}

internal fun readFallbackPausedMs(state: MutableLongState): Long {
    return state.longValue
}

private fun readIntroShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeIntroShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlaceholderShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePlaceholderShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHintShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeHintShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLastTickMs(state: MutableLongState) = state.longValue

private fun readTimerState(state: State<CustomTimerState>) = state.value

private fun writePendingAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    state.value = value
}

private fun writeNoticeMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeStartMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isTrashing(state: MutableState<Boolean>) = state.value

private fun isSaving(state: MutableState<Boolean>) = state.value

private fun setTrashing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getBaseUpdatedAt(state: MutableLongState) = state.longValue

private fun setFormError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun getTraceId(state: MutableState<UUID?>) = state.value

private fun setShowResetDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setShowMembershipDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setShowNotifDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedTypeId(state: MutableState<String?>) = state.value

private fun getPendingStart(state: MutableState<(() -> Unit)?>) = state.value

private fun setNotice(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPendingStart(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    state.value = value
}

private fun getPickTime(state: MutableLongState) = state.longValue

private fun getSavedTimerStart(state: MutableLongState) = state.longValue

private fun getSavedTimerEnd(state: MutableLongState) = state.longValue

private fun getSavedTimerSec(state: MutableIntState) = state.intValue

private fun getCustomTimer(state: State<CustomTimerState>) = state.value

private fun setPickTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setSavedTimerStart(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setSavedTimerEnd(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setSavedTimerSec(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPendingPick(state: MutableState<LocalDateTime?>, value: LocalDateTime?) {
    state.value = value
}

// Saves the live session that blocks this start, then runs the deferred start; the flag covers the save.
private suspend fun startLiveTimerSession(
    context: Context,
    live: TimerSessions.OccupyingLive,
    start: () -> Unit,
    launching: MutableState<Boolean>,
) {
    launching.value = true
    try {
        LiveTimerActions.save(context, live.type)
    } finally {
        launching.value = false
    }
    start()
}

// 图库：会员或试用可选，否则弹开通会员
internal fun pickPhoto(
    premium: Boolean,
    trial: Boolean,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoDialog: MutableState<Boolean>,
) {
    // MembershipAccess decides from the premium and trial flags. The picker is limited to images,
    // and on denial only the prompt flag is set so the membership dialog can be shown.
    if (MembershipAccess.canAttachPhoto(premium, trial)) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } else {
        writePhotoPrompt(photoDialog, true)
    }
}

/** 离开自定义记录时判断计时走向。 */
private fun currentLiveLeaveState(kind: String, active: Boolean): LiveLeaveState =
    if (kind != "timer" || !active) {
        // Only an active timer-kind form can leave a live session behind; any other kind, or an
        // inactive form, yields None.
        LiveLeaveState.None
    } else {
        val stTimer = CustomTimer.state.value
        when {
            // A session not worth keeping reports None even if it exists; otherwise a running
            // timer is Running and a stopped one is Paused.
            !stTimer.shouldKeepSession() -> LiveLeaveState.None
            stTimer.running -> LiveLeaveState.Running
            else -> LiveLeaveState.Paused
        }
    }

/** 进行中的自定义计时离开时保留会话，草稿标题/笔记等随会话持久化。 */
private fun close(
    active: Boolean,
    kind: String,
    keepRunning: Boolean,
    onLeave: (LiveLeaveState) -> Unit,
    controller: NavHostController,
    title: MutableState<String?>,
    note: MutableState<String?>,
    tag: MutableState<String?>,
    notifyLeave: Boolean = false,
) {
    // Computed before the session is saved or discarded below, so onLeave receives the state as it
    // was when leaving began.
    val leaveState = currentLiveLeaveState(kind, active)
    // For a keepable session, the draft title, note and tag are attached to the timer and the
    // sessions are persisted, so the live timer outlasts this screen.
    if (active && CustomTimer.state.value.shouldKeepSession()) {
        CustomTimer.setDraft(tag.value, note.value.orEmpty(), CustomTimer.state.value.photoPath)
        TimerSessions.persistCurrent()
    } else if (kind == "timer" && !keepRunning) {
        // Otherwise a timer form with keepRunning false drops a session that has nothing worth
        // keeping; with keepRunning true the timer is left as it is.
        CustomTimer.discardIfNotKeepable()
    }
    // onLeave hears only about Running or Paused leaves, and only when the caller asks;
    // requestClose passes true.
    if (notifyLeave && leaveState != LiveLeaveState.None) {
        onLeave(leaveState)
    }
    // Navigation comes last, after the timer state is settled.
    controller.popBackStack()
}

// 拼出计时相关字段，供离开时判断内容是否有变化
private fun customLeaveContent(
    enabled: Boolean,
    active: Boolean,
    timer: State<CustomTimerState>,
    fallbackPaused: MutableLongState,
    fallbackStart: MutableLongState,
    draftTitle: MutableState<String?>,
    subtitle: MutableState<String>,
    startMs: MutableLongState,
): String {
    // When disabled the string is empty, so the leave comparison sees no timer-related change.
    if (!enabled) return ""
    // For an active timer this is the literal "running", or the pause timestamp when paused;
    // otherwise it is the fallback paused value. Pausing or resuming therefore changes the string.
    val running = when {
        active && readTimerState(timer).running -> "running"
        active && readTimerState(timer).lastPausedAtMs > 0L -> readTimerState(timer).lastPausedAtMs.toString()
        else -> readFallbackPausedMs(fallbackPaused).toString()
    }
    // Uses the live session's start when it has one (above 0), else the fallback start.
    val startedAt = when {
        active && readTimerState(timer).sessionStartedAtMs > 0L -> readTimerState(timer).sessionStartedAtMs
        else -> readFallbackStartMs(fallbackStart)
    }
    // Example: title null, subtitle "Walk", startMs 1000, session started at 2000 and still
    // running gives "|Walk|1000|2000|running". Any change in a part makes the string differ from
    // an earlier one.
    return listOf(readDraftTitle(draftTitle) ?: "", readSubtitle(subtitle), readStartMs(startMs), startedAt, running).joinToString("|")
}

/** 尝试关闭表单：计时/有内容则弹二次确认。 */
private fun requestClose(
    editing: Boolean,
    saving: MutableState<Boolean>,
    purposeShown: MutableState<Boolean>,
    kind: String,
    active: Boolean,
    snapshot: MutableState<FormLeaveSnapshot?>,
    draftNote: MutableState<String?>,
    draftTag: MutableState<String?>,
    timer: State<CustomTimerState>,
    fallbackPaused: MutableLongState,
    fallbackStart: MutableLongState,
    draftTitle: MutableState<String?>,
    subtitle: MutableState<String>,
    startMs: MutableLongState,
    leaveDialog: MutableState<Boolean>,
    onLeave: (LiveLeaveState) -> Unit,
    controller: NavHostController,
) {
    // Ignored while the saving flag or the purpose explanation is up, so back cannot close the
    // form mid-save or underneath that dialog.
    if (readLeaveDialog(saving) || readPurposeShown(purposeShown)) return
    val liveLeaveState = currentLiveLeaveState(kind, active)
    val leaving = customLeaveContent(editing, active, timer, fallbackPaused, fallbackStart, draftTitle, subtitle, startMs)
    // A new form with a live timer asks for confirmation through newTimerNotStarted. Otherwise the
    // snapshot is compared with the note, the tag and the leave string built above.
    val needConfirm = formLeaveNeedsConfirm(
        isEdit = editing,
        opened = readLeaveSnapshot(snapshot),
        note = readDraftNote(draftNote).orEmpty(),
        photo = readLeaveSnapshot(snapshot)?.photo.orEmpty(),
        content = leaving + "|" + readDraftTag(draftTag).orEmpty(),
        liveTimer = liveLeaveState != LiveLeaveState.None,
    )
    if (needConfirm) {
        // Only the dialog flag is set here; the form stays open until the user answers.
        writeDiscardDialog(leaveDialog, true)
    } else {
        // editing is passed as keepRunning, so leaving an edited record never discards the timer
        // here.
        close(active, kind, editing, onLeave, controller, draftTitle, draftNote, draftTag, notifyLeave = true)
    }
}

/** 开/停自定义计时，并按需检查是否已允许该记录常驻显示。 */
@SuppressLint("InlinedApi")
internal fun beginCustomTimer(
    editing: Boolean,
    ownsTimer: Boolean,
    allowed: Boolean,
    context: Context,
    typeName: String,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    purposeState: MutableState<String?>,
    pendingAction: MutableState<(() -> Unit)?>,
    noticeMessage: MutableState<String?>,
    startMs: MutableLongState,
    recordId: MutableState<UUID?>,
    groupState: MutableState<String>,
    tagState: MutableState<String?>,
    sourceState: MutableState<String>,
    notifyDialog: MutableState<Boolean>,
    overlayDialog: MutableState<Boolean>,
) {
    // Editing an existing record never toggles the timer from here, and a form that does not own
    // the timer returns when allowed is true.
    if (editing) return
    if (!ownsTimer && allowed) return
    // Non-null when another live timer already holds the slot; the text comes from UiCopy and the
    // current purpose.
    val occupied = TimerSessions.otherLiveStartMessage("custom", UiCopy.from(context), readPurposeText(purposeState))
    if (occupied != null && !CustomTimer.state.value.started) {
        // The stored closure repeats this exact call with the same arguments, so the start can be
        // retried after the notice is handled.
        writePendingAction(pendingAction) { beginCustomTimer(editing, ownsTimer, allowed, context, typeName, launcher, purposeState, pendingAction, noticeMessage, startMs, recordId, groupState, tagState, sourceState, notifyDialog, overlayDialog) }
        writeNoticeMessage(noticeMessage, occupied)
        return
    }
    // The current time is stamped only when the timer has not started and no start time is set (0
    // or less). This keeps a start time that was already chosen.
    if (!CustomTimer.state.value.started && readStartMs(startMs) <= 0L) {
        writeStartMs(startMs, System.currentTimeMillis())
    }
    // The start time is passed only when positive, and recordKey is null for a record without an
    // id.
    CustomTimer.toggle(
        sessionTraceId = recordId.value?.toString(),
        keepOnClose = true,
        name = typeName,
        startedAtMs = readStartMs(startMs).takeIf { it > 0L },
        customTypeId = readPurposeText(purposeState),
        babyId = readGroupName(groupState),
        icon = readTagText(tagState),
        color = readSourceLabel(sourceState),
    )
    val timerAfterStart = CustomTimer.state.value
    // Prompts appear only when the toggle leaves a session worth keeping.
    if (timerAfterStart.shouldKeepSession()) {
        // Notification permission counts as needed only when the live timer store is enabled and
        // the launcher says to ask. The overlay check is keyed per custom type.
        val needNotification = LiveTimerStore.isEnabled() && FeedOverlayLauncher.shouldAskNotificationPermission(context)
        val needOverlay = FeedOverlayLauncher.shouldPromptFor(context, overlayKeyCustom(timerAfterStart.customTypeId))
        // liveStartPrompt yields one prompt or none, so the user never sees both dialogs at once.
        when (liveStartPrompt(needNotification, needOverlay)) {
            LiveStartPrompt.Notification -> {
                // If the purpose was already explained, the request is marked as asked and the
                // system permission dialog opens; otherwise the explanation dialog flag is set
                // first.
                if (purposeExplained(context, PurposeKind.Notification)) {
                    FeedOverlayLauncher.markNotificationAsked(context)
                    launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    writeNotifyPrompt(notifyDialog, true)
                }
            }
            LiveStartPrompt.Overlay -> writeOverlayPrompt(overlayDialog, true)
            LiveStartPrompt.None -> Unit
        }
    }
    // Reached on every path past the early returns, whether the toggle started or stopped the
    // timer.
    LiveTimerLauncher.ensure(context)
}

/*
 * Handlers for a custom-record form screen: each takes the screen's Compose state holders, changes
 * them through small setter helpers, runs repository or timer work in the given coroutine scope,
 * and navigates with the NavHostController. Trashing and submitting use busy flags so a repeat tap
 * during a running coroutine does nothing. Time-picker results go through pickCustomFormTime, and
 * the result is written back both to form state and to the shared CustomTimer. When another timer
 * holds the live session, TimerSessions.occupyingLive finds it so the user can resume it or jump
 * to its record. The public pure functions compute picked times, manual timer snapshots and the
 * saved CustomRecordData.
 */
/**
 * Moves the edited record to the recycle bin, then navigates away using the trashed record read
 * back from the repository.
 */
internal fun trashCustom(
    existingId: String?,
    scope: CoroutineScope,
    trashing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    repository: TraceRepository,
    context: android.content.Context,
    baseUpdatedAtMs: MutableLongState,
    controller: NavHostController,
    formError: MutableState<String?>,
) {
    // Returns silently while a trash or save is already running, so double taps start only one
    // job.
    if (isTrashing(trashing) || isSaving(saving)) return
    // Throws IllegalStateException before any flag is set when the form has no record id.
    checkNotNull(existingId) { "没有可移入回收站的记录" }
    // The flag is set before launching, so a second call made while the coroutine runs stops at
    // the guard above.
    setTrashing(trashing, true)
    scope.launch {
        try {
            // A malformed id string makes UUID.fromString throw IllegalArgumentException, which
            // the generic catch below turns into a form error.
            val id = UUID.fromString(existingId)
            repository.trash(id, getBaseUpdatedAt(baseUpdatedAtMs))
            val deleted = repository.getTrashed(id)
            // Navigation must run on the main thread; Main.immediate skips a re-dispatch when the
            // coroutine is already there.
            withContext(Dispatchers.Main.immediate) {
                undoTrashedRecord(controller, deleted)
            }
        } catch (e: CancellationException) {
            setTrashing(trashing, false)
            throw e
        } catch (e: Exception) {
            setTrashing(trashing, false)
            setFormError(formError, context.parentError("Record", "移入回收站失败", e, R.string.common_unknown_error))
        }
    }
}

private fun submitRecord(
    entity: CustomRecordTypeEntity?,
    scope: CoroutineScope,
    traceIdState: MutableState<UUID?>,
    editing: Boolean,
    existingTraceId: String?,
    showDatePicker: Boolean,
    initialTimerRunning: Boolean,
    childId: String?,
    repository: TraceRepository,
    context: Context,
    controller: NavHostController,
    formError: MutableState<String?>,
    busy: MutableState<Boolean>,
    liveTimerTick: State<CustomTimerState>,
    baseUpdatedAtMs: MutableLongState,
    savedTimerStartMs: MutableLongState,
    savedTimerSeconds: MutableIntState,
    savedTimerEndMs: MutableLongState,
    showResetDialog: MutableState<Boolean>,
    showNotifDialog: MutableState<Boolean>,
    showMembershipDialog: MutableState<Boolean>,
    navigateToRecordAfterDiscardingLive: MutableState<Boolean>,
    openOnSave: MutableState<Boolean>,
    openRecordChildId: MutableState<String?>,
    openRecordTraceId: MutableState<String?>,
    pickerTime: MutableLongState,
    timerDisplay: MutableLongState,
) {
    val traceId = getTraceId(traceIdState)
    // Does nothing when no trace id has been assigned yet or the record type has not loaded; only
    // then is the submit coroutine launched.
    if (!(traceId == null || entity == null)) {
        scope.launch {
            performRecordSubmit(editing, existingTraceId, showDatePicker, initialTimerRunning, entity, childId, traceId, repository, context, controller, formError, busy, liveTimerTick, baseUpdatedAtMs, savedTimerStartMs, savedTimerSeconds, savedTimerEndMs, showResetDialog, showNotifDialog, showMembershipDialog, navigateToRecordAfterDiscardingLive, openOnSave, openRecordChildId, openRecordTraceId, pickerTime, timerDisplay)
        }
    }
}

// Writes record [traceId] of type [entity] at the form's time with the saved timer span; an edited
// row keeps its amount, tag, note and photo.
private suspend fun performRecordSubmit(
    editing: Boolean,
    existingTraceId: String?,
    showDatePicker: Boolean,
    initialTimerRunning: Boolean,
    entity: CustomRecordTypeEntity,
    childId: String?,
    traceId: UUID,
    repository: TraceRepository,
    context: Context,
    controller: NavHostController,
    formError: MutableState<String?>,
    busy: MutableState<Boolean>,
    liveTimerTick: State<CustomTimerState>,
    baseUpdatedAtMs: MutableLongState,
    savedTimerStartMs: MutableLongState,
    savedTimerSeconds: MutableIntState,
    savedTimerEndMs: MutableLongState,
    showResetDialog: MutableState<Boolean>,
    showNotifDialog: MutableState<Boolean>,
    showMembershipDialog: MutableState<Boolean>,
    navigateToRecordAfterDiscardingLive: MutableState<Boolean>,
    openOnSave: MutableState<Boolean>,
    openRecordChildId: MutableState<String?>,
    openRecordTraceId: MutableState<String?>,
    pickerTime: MutableLongState,
    timerDisplay: MutableLongState,
) {
    if (isSaving(busy)) return
    busy.value = true
    try {
        val existing = if (editing) repository.getTrace(traceId) ?: error("记录不存在或已被删除") else null
        val old = existing?.let { RecordDataCodec.decode(it.type, it.recordData) as CustomRecordData }
        val timer = if (entity.measure == "timer") {
            manualCustomTimer(getSavedTimerStart(savedTimerStartMs), getSavedTimerEnd(savedTimerEndMs), getSavedTimerSec(savedTimerSeconds))
        } else {
            null
        }
        val data = buildCustomPayload(
            entity, entity.name, entity.icon, entity.color, getPickTime(pickerTime),
            old?.amount.orEmpty(), old?.tag, timer, System.currentTimeMillis(),
        )
        repository.saveCustom(
            traceId.takeIf { editing },
            UUID.fromString(checkNotNull(childId) { "没有宝宝" }),
            data,
            existing?.note.orEmpty(),
            existing?.photoPath.orEmpty(),
            existing?.createdAt ?: 0L,
            getBaseUpdatedAt(baseUpdatedAtMs),
        )
        controller.popBackStack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setFormError(formError, context.parentError("Record", "保存自定义记录失败", e, R.string.common_save_failed))
    } finally {
        busy.value = false
    }
}

private fun resetTimerAndLeave(
    context: android.content.Context,
    controller: NavHostController,
    showResetDialog: MutableState<Boolean>,
) {
    // The dialog is closed, the shared CustomTimer is reset, the live launcher is asked to stop if
    // idle, and only then is the screen popped.
    setShowResetDialog(showResetDialog, false)
    CustomTimer.reset()
    LiveTimerLauncher.stopIfIdle(context)
    controller.popBackStack()
}

private fun openMembership(
    controller: NavHostController,
    showMembershipDialog: MutableState<Boolean>,
) {
    setShowMembershipDialog(showMembershipDialog, false)
    controller.navigate("membership")
}

private fun requestNotificationPermission(
    context: android.content.Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showNotifDialog: MutableState<Boolean>,
) {
    // The purpose and the "asked" mark are recorded before the system prompt launches, so they
    // stay set whether the user grants or denies.
    markPurposeExplained(context, PurposeKind.Notification)
    setShowNotifDialog(showNotifDialog, false)
    FeedOverlayLauncher.markNotificationAsked(context)
    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

private fun resumeLiveTimer(
    scope: CoroutineScope,
    selectedTypeId: MutableState<String?>,
    pendingLiveStart: MutableState<(() -> Unit)?>,
    liveActivityNotice: MutableState<String?>,
    context: android.content.Context,
    liveTimerLaunching: MutableState<Boolean>,
) {
    val occupier = TimerSessions.occupyingLive("custom", getSelectedTypeId(selectedTypeId))
    // Throws IllegalStateException when no live session occupies the slot for the selected custom
    // type.
    val live = occupier ?: error("没有进行中的活动")
    // The deferred start action saved when the conflict was detected is required too; without it
    // this throws.
    val start = getPendingStart(pendingLiveStart) ?: error("没有待开始的计时")
    // Notice and pending start are cleared before launching, so the banner disappears and the same
    // start cannot run twice.
    setNotice(liveActivityNotice, null)
    setPendingStart(pendingLiveStart, null)
    scope.launch { startLiveTimerSession(context, live, start, liveTimerLaunching) }
}

private fun stopLiveTimerAndOpenRecord(
    controller: NavHostController,
    selectedTypeId: MutableState<String?>,
    liveActivityNotice: MutableState<String?>,
    pendingLiveStart: MutableState<(() -> Unit)?>,
    editing: Boolean,
    existingTraceId: String,
    showDatePicker: Boolean,
    notifyFormChanged: (LiveLeaveState) -> Unit,
    showResetDialog: MutableState<String?>,
    showNotifDialog: MutableState<String?>,
    showMembershipDialog: MutableState<String?>,
) {
    val occupier = TimerSessions.occupyingLive("custom", getSelectedTypeId(selectedTypeId))
    val live = occupier ?: error("没有进行中的活动")
    setNotice(liveActivityNotice, null)
    setPendingStart(pendingLiveStart, null)
    // The current form is closed first, then the occupying session's record screen opens with its
    // type, trace, baby and custom type id.
    close(editing, existingTraceId, showDatePicker, notifyFormChanged, controller, showResetDialog, showNotifDialog, showMembershipDialog)
    controller.navigate(Routes.record(live.type, live.traceId, live.babyId, liveCustomTypeIdOrNull(live.type)))
}

private fun onCustomTimePicked(
    target: String,
    liveTimer: Boolean,
    context: Context,
    pickerTime: MutableLongState,
    savedTimerStartMs: MutableLongState,
    savedTimerEndMs: MutableLongState,
    savedTimerSeconds: MutableIntState,
    liveTimerTick: State<CustomTimerState>,
    formError: MutableState<String?>,
    pendingPickerTime: MutableState<LocalDateTime?>,
    picked: LocalDateTime,
) {
    // The picked local date-time becomes epoch millis, the unit every form and timer field uses.
    val pickedMs = picked.toEpochMilli()
    val res = pickCustomFormTime(
        target = target,
        pickedMs = pickedMs,
        liveTimer = liveTimer,
        timeMillis = getPickTime(pickerTime),
        savedTimerStart = getSavedTimerStart(savedTimerStartMs),
        savedTimerEnd = getSavedTimerEnd(savedTimerEndMs),
        savedTimerSec = getSavedTimerSec(savedTimerSeconds),
        liveStartedAtMs = getCustomTimer(liveTimerTick).sessionStartedAtMs,
    )
    // All four form values are written back even when unchanged; rejected picks return the old
    // values, so this is harmless.
    setPickTime(pickerTime, res.timeMillis)
    setSavedTimerStart(savedTimerStartMs, res.savedTimerStart)
    setSavedTimerEnd(savedTimerEndMs, res.savedTimerEnd)
    setSavedTimerSec(savedTimerSeconds, res.savedTimerSec)
    // An end before start leaves every value as it was and only shows the error.
    if (res.endBeforeStart) {
        setFormError(formError, context.getString(R.string.custom_end_before_start))
    }
    // A start picked during a live timer moves the shared timer's start; an end picked during a
    // live timer becomes a paused window from start to end.
    res.liveStartMs?.let { CustomTimer.setStartedAt(it) }
    res.liveWindow?.let { CustomTimer.applyPausedWindow(it.first, it.second) }
    setPendingPick(pendingPickerTime, null)
}

/**
 * 改自定义记录时间控件后算出新的表单时间状态。[target] = "time" / "start" / "end";
 * [pickedMs] = 所选时刻;[liveTimer] 表示计时进行中,[liveStartedAtMs] 是计时的真实起点。
 */
fun pickCustomFormTime(
    target: String,
    pickedMs: Long,
    liveTimer: Boolean,
    timeMillis: Long,
    savedTimerStart: Long,
    savedTimerEnd: Long,
    savedTimerSec: Int,
    liveStartedAtMs: Long,
): CustomFormTimePick = when (target) {
    "time" -> CustomFormTimePick(pickedMs, savedTimerStart, savedTimerEnd, savedTimerSec)
    "start" -> {
        // 计时进行中只改临时起点,已存起点不动
        CustomFormTimePick(
            pickedMs,
            if (liveTimer) savedTimerStart else pickedMs,
            savedTimerEnd,
            savedTimerSec,
            liveStartMs = pickedMs.takeIf { liveTimer },
        )
    }
    "end" -> {
        // 起点:计时进行中取真实起点,否则取记录时间
        val startMs = when {
            // A live timer with a real start measures against that start; otherwise the record
            // time is used, and 0 there means "no start".
            liveTimer && liveStartedAtMs > 0 -> liveStartedAtMs
            else -> timeMillis
        }
        when {
            // With start 1_000_000, an end of 900_000 is rejected. An end of 1_090_000 without a
            // live timer saves that end and 90 seconds. With start 0 the end is saved and the
            // seconds are kept.
            startMs > 0 && pickedMs < startMs ->
                CustomFormTimePick(
                    timeMillis,
                    savedTimerStart,
                    savedTimerEnd,
                    savedTimerSec,
                    endBeforeStart = true,
                )
            // During a live timer the saved form values stay unchanged and only the window is
            // returned for CustomTimer to apply.
            liveTimer ->
                CustomFormTimePick(
                    timeMillis,
                    savedTimerStart,
                    savedTimerEnd,
                    savedTimerSec,
                    liveWindow = startMs to pickedMs,
                )
            else -> CustomFormTimePick(
                timeMillis,
                savedTimerStart,
                pickedMs,
                if (startMs > 0 && pickedMs > startMs) ((pickedMs - startMs) / 1000).toInt() else savedTimerSec,
            )
        }
    }
    else -> error("未知时间字段: $target")
}

/**
 * 手动补时长的计时快照。秒数优先取显式值;没有的话,有终点就按 起点→终点 算。
 * 起点或时长缺失时报错。
 */
fun manualCustomTimer(start: Long, end: Long, seconds: Int): CustomTimerState {
    // Explicit seconds win. Otherwise start 1_000_000 and end 1_120_000 give 120; an end not after
    // start gives 0.
    val total = seconds.takeIf { it > 0 } ?: if (end > start) ((end - start) / 1000).toInt() else 0
    // Both a positive start and a positive total are required; for example start 1_000_000 with no
    // end and no seconds fails here.
    check(start > 0 && total > 0) { "先开始计时，或补上起止和时长" }
    // Without a usable end, the end is derived from the total: start 1_000_000 with 60 seconds
    // ends at 1_060_000. A valid end is kept even if it disagrees with explicit seconds.
    val endMs = if (end > start) end else start + total * 1000L
    return CustomTimerState(
        started = true,
        running = false,
        elapsedSec = total,
        sessionStartedAtMs = start,
        lastPausedAtMs = endMs,
    )
}

/**
 * 判断计时是否属于当前表单:宝宝、类型、记录 id 任一不匹配都返回 false。
 */
private fun customTimerAttached(
    state: CustomTimerState,
    expectedTraceId: String?,
    expectedBabyId: String?,
    expectedTypeId: String,
): Boolean =
    state.started &&
        !expectedBabyId.isNullOrBlank() &&
        expectedTypeId.isNotBlank() &&
        state.sessionBabyId == expectedBabyId &&
        state.customTypeId == expectedTypeId &&
        expectedTraceId == state.sessionTraceId

/**
 * 按记录类型和当前表单拼 [CustomRecordData]。
 * [now] 是计时进行中时记作终点的时刻。条件不够 (计时没开始、数量为空等) 时抛 IllegalStateException。
 */
fun buildCustomPayload(
    type: CustomRecordTypeEntity,
    snapName: String,
    snapIcon: String,
    snapColor: String,
    timeMillis: Long,
    amountText: String,
    tag: String?,
    timer: CustomTimerState?,
    now: Long,
): CustomRecordData {
    // A blank or whitespace-only tag is saved as null.
    val tagForSave = tag?.trim()?.ifEmpty { null }
    return if (type.measure == "timer") {
        // 计时类型的记录时间取计时起点
        val session = timer ?: error("计时类型缺少会话")
        // Timer records use the session start as both the timestamp and startedAtMs, ignoring
        // timeMillis.
        val started = session.sessionStartedAtMs.takeIf { it > 0 } ?: error("计时还没开始")
        // Seconds come from CustomTimer.snapshot at [now], so a running timer counts up to that
        // moment.
        val seconds = CustomTimer.snapshot(session, now)
        check(seconds > 0) { "时长必须大于 0" }
        // A running timer ends at [now]; a paused one ends at its last pause, and a missing pause
        // time throws.
        val ended = if (session.running) now else session.lastPausedAtMs.takeIf { it > 0 } ?: error("暂停时刻丢失")
        CustomRecordData(
            customTypeId = type.id.toString(),
            name = snapName,
            icon = snapIcon,
            color = snapColor,
            time = started,
            tag = tagForSave,
            durationSec = seconds,
            startTime = started,
            endTime = ended,
        )
    } else {
        // For "number" the trimmed text must be non-empty and is stored as text unparsed; other
        // non-timer measures save no amount.
        val amount = when (type.measure) {
            "number" -> amountText.trim().takeIf { it.isNotEmpty() }
                ?: error("请填写大于 0 的数量")
            else -> null
        }
        // Non-timer records keep the form's record time as the timestamp, and the unit is set only
        // for number measures.
        CustomRecordData(
            customTypeId = type.id.toString(),
            name = snapName,
            icon = snapIcon,
            color = snapColor,
            time = timeMillis,
            amount = amount,
            unit = if (type.measure == "number") type.numberUnit else null,
            tag = tagForSave,
        )
    }
}

/*
 * Draws the body of a custom-type record form as a stateless composable. Every value comes in as a
 * parameter and every edit leaves through a callback, so the caller owns all form state. The
 * showRing flag picks between a timer ring with start and end lines and a single tappable time
 * hero. The locked flag adds a required banner, turns the amount into read-only text and makes tag
 * picks do nothing. Sections are always stacked in the same top-to-bottom order.
 */
// Lays out the timer ring or the manual time hero, the amount field, the tag picker,
// the note line and the photo line.
@Composable
fun CustomRecordBody(
    locked: Boolean,
    lockedText: String?,
    showRing: Boolean,
    iconKey: String,
    colorHex: String,
    sleepMinutes: Int,
    isNight: Boolean,
    isAwake: Boolean,
    onTimerToggle: () -> Unit,
    onEditDuration: () -> Unit,
    startTime: Long,
    endTime: Long,
    onTimerStartClick: () -> Unit,
    onTimerEndClick: () -> Unit,
    timeMillis: Long,
    onTimeClick: () -> Unit,
    showAmount: Boolean,
    amountTitle: String?,
    numberUnit: String,
    amountText: String,
    onAmountInput: (String) -> String,
    onAmountCommit: (String) -> Unit,
    fieldLabel: String?,
    tagOptions: List<String>,
    selectedTag: String?,
    onTagSelect: (String?) -> Unit,
    flag: Boolean,
    note: String,
    onNoteChange: (String) -> Unit,
    photoPath: String,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // A locked form must supply lockedText; a null there throws IllegalStateException through
    // error() instead of drawing an empty banner.
    if (locked) {
        Text(
            lockedText ?: error("锁定时缺少横幅"),
            modifier = Modifier.padding(bottom = 12.dp),
            color = palette.ink2,
            fontSize = 14.sp,
        )
    }

    if (showRing) {
        // The ring's state and caption come from the night, awake and elapsed-minute inputs
        // together, while the clock text and sweep below depend on sleepMinutes alone.
        val face = ringFace(isNight, isAwake, sleepMinutes)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The content lambda receives the ring's running flag and passes it to the glyph as
            // active, so the icon follows the timer state.
            TimerRing(
                elapsedText = formatSleepClock(sleepMinutes),
                state = face.state,
                caption = stringResource(face.captionRes),
                size = RingSize.Big,
                progress = ringSweep(sleepMinutes),
                onToggle = onTimerToggle,
                onEdit = onEditDuration,
                testTag = "action_custom_timer_toggle",
                editTestTag = "action_custom_timer_edit",
            ) { running ->
                TypeGlyph(typeKey = "custom", size = 34.dp, iconKey = iconKey, colorHex = colorHex, selected = running)
            }
        }
        // Each TimeLine gets a label, the time, a click handler, a test tag and the text used for
        // the automatic case, so start and end stay editable while timing.
        TimeLine(stringResource(R.string.form_start), startTime, onTimerStartClick, "field_record_start", stringResource(R.string.form_start_auto))
        TimeLine(stringResource(R.string.form_end), endTime, onTimerEndClick, "field_record_end", stringResource(R.string.form_end_auto))
    } else {
        // Without the ring there is one point-in-time record, edited through onTimeClick, and the
        // start and end lines are left out.
        RecordHero(
            label = stringResource(R.string.form_custom_time),
            glyph = {
                TypeGlyph(
                    typeKey = "custom",
                    size = 44.dp,
                    iconKey = iconKey,
                    colorHex = colorHex,
                )
            },
            content = { HeroTime(timeMillis, 34.sp) },
            onClick = onTimeClick,
            testTag = "field_record_time",
        )
    }

    // The editable amount field appears only when the form is unlocked; a locked form with an
    // amount takes the plain-text branch below.
    if (showAmount && !locked) {
        MeasureHead(
            label = amountTitle ?: error("数值类型缺少标题"),
            caption = stringResource(R.string.form_custom_amount_note),
            false,
        )
        BigNumberField(
            amountText.takeIf { it.isNotEmpty() },
            numberUnit,
            BigNumberSize.Large,
            KeyboardType.Decimal,
            onAmountInput,
            onAmountCommit,
            testTag = "field_custom_amount",
        )
    } else if (showAmount) {
        // Amount and unit are joined with no space, so "3.5" with unit "ml" shows as "3.5ml"; an
        // empty amount shows the unit alone.
        Text("$amountText$numberUnit", color = palette.ink)
    }

    // The tag picker appears only when a field label is given; tagOptions and selectedTag are
    // ignored when fieldLabel is null.
    fieldLabel?.let {
        LinedField(it) {
            CirclePick(
                options = tagOptions,
                selected = selectedTag,
                // Picking the selected tag again clears the selection.
                onSelect = remember(locked, onTagSelect, selectedTag) {
                    { picked -> if (!locked) onTagSelect(if (picked == selectedTag) null else picked) }
                },
                label = { option -> option.orEmpty() },
                optionTestTag = remember(tagOptions) { { tagName -> "field_custom_tag_${tagOptions.indexOf(tagName)}" } },
            )
        }
    }

    // Note and photo lines are drawn whether or not the form is locked, and their callbacks are
    // passed through without a lock check.
    NoteLine(note, onNoteChange, stringResource(R.string.custom_note_hint))
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}
