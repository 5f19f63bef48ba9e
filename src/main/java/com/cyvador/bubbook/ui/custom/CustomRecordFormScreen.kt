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
import android.os.Build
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
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    var showOverlayPermission by remember { mutableStateOf(false) }
    var showNotifPurpose by remember { mutableStateOf(false) }
    var showPaywall by remember { mutableStateOf(false) }
    val isMember = rememberIsMember()
    val babyOnPlan = rememberBabyOnMemberPlan(babyId)
    var occupyingMessage by remember { mutableStateOf<String?>(null) }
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
        isEdit -> "none"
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
                // Timed records take their time from the start. The amount is trimmed and kept
                // only for the number measure when non-empty; otherwise it is null.
                val data = CustomRecordData(
                    customTypeId = currentType.id.toString(),
                    name = snapName,
                    icon = snapIcon,
                    color = snapColor,
                    time = if (timed) start else timeMillis,
                    amount = amountText.trim().takeIf { measure == "number" && it.isNotEmpty() },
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
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            bannerText?.let { Text(it) }
            // Blank parts are dropped, so a type without an icon shows just its name.
            Text(listOf(snapIcon, snapName).filter { it.isNotBlank() }.joinToString(" "))
            // The "start" target edits timeMillis in the picker below.
            TextButton(onClick = { pickerTarget = "start" }, enabled = editable) {
                Text((if (measure == "timer") timerStartMs else timeMillis).toLocalDateTime().toString())
            }
            when (measure) {
                "timer" -> {
                    TextButton(
                        onClick = { if (locked) showPaywall = true else pickerTarget = "end" },
                        enabled = editable,
                    ) {
                        Text(if (timerEndMs > 0L) timerEndMs.toLocalDateTime().toString() else "--")
                    }
                    TextButton(
                        onClick = { if (locked) showPaywall = true else showMinutesEdit = true },
                        enabled = editable,
                    ) {
                        // Shows whole minutes and padded seconds: 125 gives "2:05", and 3700 gives
                        // "61:40" because minutes are not wrapped into hours.
                        Text("%d:%02d".format(elapsedSec / 60, elapsedSec % 60))
                    }
                }
                "number" -> OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    enabled = editable,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
            val tags = type?.tagOptions().orEmpty()
            if (tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    tags.forEach { tag ->
                        TextButton(
                            onClick = { selectedTag = if (selectedTag == tag) null else tag },
                            enabled = editable,
                        ) {
                            Text(if (selectedTag == tag) "✓ $tag" else tag)
                        }
                    }
                }
            }
            OutlinedTextField(value = note, onValueChange = { note = it }, enabled = editable)
            TextButton(
                onClick = {
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                enabled = editable,
            ) {
                // The icon changes only to show whether a photo is set.
                Text(if (photoPath.isBlank()) "📷" else "🖼")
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
            body = stringResource(
                when (leaveState) {
                    LiveLeaveState.None -> R.string.form_leave_body
                    LiveLeaveState.Running -> R.string.form_leave_live_body_running
                    LiveLeaveState.Paused -> R.string.form_leave_live_body_paused
                },
            ),
            confirmLabel = stringResource(if (live) R.string.form_leave_live_confirm else R.string.form_leave_discard),
            dismissLabel = stringResource(if (live) R.string.form_leave_live_stay else R.string.form_leave_stay),
            destructive = !live,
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
            body = stringResource(R.string.home_abandon_live_body),
            confirmLabel = stringResource(R.string.copy_abandon_live),
            destructive = true,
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
            {
                showNotifPurpose = false
                // On Android 13 and later, the permission request runs first and its callback
                // calls ensure; older versions call ensure directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    LiveTimerLauncher.ensure(context)
                }
            },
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
            body = message,
            confirmLabel = endAndStart,
            dismissLabel = cancelLabel,
            neutralLabel = viewLabel,
            decor = liveTypeDecor(occupying?.type),
            onConfirm = {
                occupyingMessage = null
                scope.launch {
                    runCatching { TimerSessions.endOccupying(context, "custom", snapTypeId) }
                        .onFailure { errorText = it.message }
                    blockedLive = null
                }
            },
            onNeutral = {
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
                // The start target only moves timeMillis; it leaves the saved timer span
                // unchanged.
                timeMillis = ms
            }
            pickerTarget = null
        }
    }

    if (showMinutesEdit) {
        // The prefilled value rounds to the nearest minute: 89 seconds gives "1" and 90 gives "2".
        // onConfirm returns an error string to keep the dialog open, or null to accept the input.
        NumberInputDialog(
            title = stringResource(R.string.custom_edit_minutes),
            placeholder = stringResource(R.string.record_minutes_hint_70),
            confirmLabel = stringResource(R.string.clock_confirm),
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
            initialText = if (elapsedSec > 0) ((elapsedSec + 30) / 60).toString() else "",
            keyboardType = KeyboardType.Number,
        )
    }
}
