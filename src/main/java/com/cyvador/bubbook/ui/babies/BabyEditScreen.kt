/*
 * Builds the screen that creates a new baby profile or edits an existing one, along with the field
 * rows it is made from. BabyEditScreen keeps the form values in a BabyEditFormState and keeps
 * dialogs, errors and load flags in remembered state. When a babyId is given, it loads that baby
 * once and then watches the share code while the screen is shown. Save runs validateForm, builds a
 * BabyEntity from the form, hands it to the repository on a coroutine, and pops back on success.
 * Non-owners see the same layout read-only, and delete or leave only run after a confirm dialog.
 */
package com.cyvador.bubbook.ui.babies

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRelation
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.babies.normalizeBabyTitle
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.sync.SyncRepository
import com.cyvador.bubbook.ui.takeCodePoints
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.AppCalendarPickerSheet
import com.cyvador.bubbook.ui.components.AppDateTimePickerSheet
import com.cyvador.bubbook.ui.components.AvatarCropDialog
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.SketchSwitch
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.Swatch
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.parseThemeColor
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * String resources for the suggested titles shown as chips under the title field. Tapping a chip
 * replaces the whole title with that text, and a chip shows as selected only while the title
 * equals it exactly.
 */
internal val TITLE_IDEAS = listOf(
    R.string.babies_title_idea_1,
    R.string.babies_title_idea_2,
    R.string.babies_title_idea_3,
    R.string.babies_title_idea_4,
)

/**
 * Nickname row that shows an editable single-line field normally and plain Text when readOnly. In
 * edit mode, tapping the label moves focus into the field. In read-only mode the label click and
 * its test tag are dropped, so the row does nothing when tapped.
 */
@Composable
fun BabyNicknameField(
    nickname: String,
    onNicknameChange: (String) -> Unit,
    readOnly: Boolean,
) {
    val palette = LocalAppPalette.current
    // Remembered so the same requester survives recomposition. The label only calls requestFocus
    // when the field is rendered, and that field attaches the requester through focusRequester
    // below.
    val focus = remember { FocusRequester() }
    LinedField(
        label = stringResource(R.string.babies_nickname),
        required = true,
        onLabelClick = if (readOnly) null else ({ focus.requestFocus() }),
        labelClickTag = if (readOnly) null else "field_baby_nickname_label",
    ) {
        if (readOnly) {
            Text(nickname, color = palette.ink, fontSize = 18.sp)
        } else {
            BasicTextField(
                value = nickname,
                onValueChange = onNicknameChange,
                singleLine = true,
                cursorBrush = SolidColor(palette.accent),
                textStyle = TextStyle(color = palette.ink, fontSize = 18.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .testTag("field_baby_nickname"),
            )
        }
    }
}

/**
 * Title row with a 16 code point cap, a live counter and idea chips. In read-only mode a blank
 * title hides the row entirely, label included; otherwise the title is shown as plain text.
 */
@Composable
fun BabyTitleField(
    title: String,
    onTitleChange: (String) -> Unit,
    readOnly: Boolean,
) {
    val palette = LocalAppPalette.current
    if (readOnly && title.isBlank()) return
    val focus = remember { FocusRequester() }
    // Counts code points, not chars, so the counter matches the cap applied in onValueChange. For
    // example, two letters plus one emoji have length 4 but count 3, shown as "3/16".
    val codePointCount = title.codePointCount(0, title.length)
    LinedField(
        label = stringResource(R.string.babies_title_label),
        required = true,
        note = stringResource(R.string.babies_title_note),
        onLabelClick = if (readOnly) null else ({ focus.requestFocus() }),
        labelClickTag = if (readOnly) null else "field_baby_title_label",
    ) {
        if (readOnly) {
            Text(title, color = palette.ink, fontSize = 18.sp)
        } else {
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The hint is drawn in the same Box underneath the field, and only while the
                    // title is empty. It acts as a placeholder because BasicTextField has none of
                    // its own.
                    if (title.isEmpty()) {
                        Text(
                            stringResource(R.string.babies_title_hint),
                            color = palette.ink3,
                            fontSize = 18.sp,
                            maxLines = 1,
                        )
                    }
                    BasicTextField(
                        value = title,
                        // Titles are capped at 16 code points.
                        onValueChange = { onTitleChange(it.takeCodePoints(16)) },
                        singleLine = true,
                        cursorBrush = SolidColor(palette.accent),
                        textStyle = TextStyle(color = palette.ink, fontSize = 18.sp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus)
                            .testTag("field_baby_title"),
                    )
                }
                // The counter appears only once something is typed, so an empty title shows just
                // the hint.
                if (title.isNotEmpty()) {
                    Text(
                        "$codePointCount/16",
                        color = palette.ink3,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .testTag("text_baby_title_count"),
                    )
                }
            }
            Text(
                stringResource(R.string.babies_title_ideas),
                color = palette.ink3,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TITLE_IDEAS.forEach { titleRes ->
                    val idea = stringResource(titleRes)
                    // Chip text is passed straight to onTitleChange, not through the
                    // takeCodePoints call used for typed input. Selection is a plain string
                    // equality, so editing a chosen idea by one character deselects its chip.
                    SketchChip(idea, title == idea, { onTitleChange(idea) }, "action_baby_title_idea_$titleRes")
                }
            }
        }
    }
}

/**
 * Runs in create mode when babyId is null and in edit mode otherwise. Edit mode loads the baby
 * asynchronously. Until loadFrom has run, the form shows whatever BabyEditFormState starts with,
 * and readOnly follows state.isOwner as loading updates it.
 */
@Composable
fun BabyEditScreen(navController: NavHostController, babyId: String? = null) {
    val context = LocalContext.current
    val isEdit = babyId != null
    val palette = LocalAppPalette.current
    val scope = rememberCoroutineScope()
    val repository = remember(context) { BabyRepository(context) }
    val syncRepository = remember(context) { SyncRepository(context) }
    // Keyed on babyId, so opening a different baby gives a fresh form instead of reusing the
    // previous baby's values.
    val state = remember(babyId) { BabyEditFormState() }
    // Relation state is read only in create mode, where saveBaby turns it into the relation for
    // the creator's member entry.
    var relationChoice by remember { mutableStateOf(RelationChoice.Mom) }
    var relationCustom by remember { mutableStateOf("") }
    val pageScroll = rememberScrollState()
    // Map of pending join counts keyed by lowercase baby id strings. It is read below with babyId
    // lowercased, so a differently cased route argument still finds its entry.
    val pendingJoinCounts by SyncEngine.get(context).pendingJoinCounts.collectAsStateWithLifecycle()
    val formErrorState = remember { mutableStateOf<String?>(null) }
    var formError by formErrorState
    // Stays null until a load fully succeeds. The share-code observer below waits for it, so it
    // never runs before loadFrom has filled the form.
    var loadedUserId by remember(babyId) { mutableStateOf<String?>(null) }
    // Once true, it stays true for the life of the screen. Save is disabled, and the family,
    // delete and leave sections are hidden.
    val loadFailedState = remember { mutableStateOf(false) }
    var loadFailed by loadFailedState
    var showBirthdayPicker by remember { mutableStateOf(false) }
    var showDuePicker by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showLeaveDialog by remember { mutableStateOf(false) }
    // Non-null while a picked image is waiting in the crop dialog. It is cleared on both confirm
    // and dismiss, so the dialog closes either way.
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    // Blocks double saves in two places: the Save action is disabled while this is true, and
    // saveBaby returns early if it is called anyway.
    var saving by remember { mutableStateOf(false) }
    val currentUserId by BabyDataStore.currentUserIdFlow(context).collectAsStateWithLifecycle(initialValue = null)
    // A new baby is always editable. An existing one is editable only when the loaded state marks
    // the current user as owner.
    val readOnly = isEdit && !state.isOwner
    // Only owners get a pending count. A missing map entry or a null babyId gives 0, which hides
    // the badge.
    val pendingCount = if (state.isOwner) pendingJoinCounts[babyId?.lowercase()] ?: 0 else 0

    // A picked image only starts the crop step. A cancelled pick delivers null and leaves the
    // current avatar untouched.
    val avatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) avatarUri = uri
    }

    // Each time a new error message is set, the page scrolls to the top so the error under the
    // page bar is visible. Clearing the error to null does not scroll.
    LaunchedEffect(formError) {
        if (formError != null) pageScroll.animateScrollTo(0)
    }

    // Loads the baby once per babyId. Every failure path sets both formError and loadFailed. A
    // malformed id makes UUID.fromString throw and ends in the catch, the same as a repository
    // error.
    LaunchedEffect(babyId) {
        if (babyId == null) return@LaunchedEffect
        try {
            val id = UUID.fromString(babyId)
            val userId = repository.requireCurrentUserId()
            val baby = repository.getBabyById(id)
            if (baby == null) {
                formError = context.getString(R.string.copy_baby_is_missing_or_was_deleted)
                loadFailed = true
                return@LaunchedEffect
            }
            // Ownership and member count are fetched only after the baby is known to exist. They
            // are passed to loadFrom together with the entity, so the fields, owner flag and
            // member count change in one step.
            val owner = repository.isOwner(baby.id)
            val members = repository.countMembers(baby.id)
            state.loadFrom(baby, owner, members)
            // Set last, and only on full success. This is what starts the share-code observer
            // below.
            loadedUserId = userId
        } catch (e: Exception) {
            formError = context.parentError("Baby", "加载宝宝失败", e, R.string.record_load_failed)
            loadFailed = true
        }
    }

    // Prefer the signed-in user; fall back to the user the baby was loaded for.
    val activeUserId = currentUserId?.takeIf { it.isNotBlank() } ?: loadedUserId
    // Restarts, cancelling the previous collection, whenever the active user or load result
    // changes. It collects until cancelled and merges each emitted code into state.shareCode.
    LaunchedEffect(babyId, activeUserId, loadedUserId) {
        if (babyId == null) return@LaunchedEffect
        val userId = activeUserId ?: return@LaunchedEffect
        if (loadedUserId == null) return@LaunchedEffect
        repository.observeVisibleShareCode(UUID.fromString(babyId), userId).collect { code ->
            state.shareCode = mergeObservedShareCode(state.shareCode, code)
        }
    }

    // The 100.dp bottom padding leaves empty space under the last section when the page is
    // scrolled all the way down.
    Box(modifier = Modifier.fillMaxSize().background(palette.bg)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(pageScroll)
                .padding(horizontal = 16.dp)
                .padding(bottom = 100.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PageBar(
                title = context.getString(if (isEdit) R.string.babies_edit else R.string.babies_new),
                nav = PageNav.Back,
                onNav = { navController.popBackStack() },
                navTestTag = "action_back",
                action = if (readOnly) {
                    null
                } else {
                    // The Save action passes plain snapshots of saving and the relation values.
                    // saveBaby reports back only through the setter lambdas, because it cannot
                    // write this composable's state directly.
                    PageBarAction(
                        text = context.getString(R.string.action_save),
                        onClick = {
                            saveBaby(
                                state = state,
                                context = context,
                                isEdit = isEdit,
                                babyId = babyId,
                                scope = scope,
                                saving = saving,
                                setError = { formError = it },
                                setSaving = { value -> saving = value },
                                relationChoice = relationChoice,
                                relationCustom = relationCustom,
                                repository = repository,
                                navController = navController,
                            )
                        },
                        enabled = !loadFailed && !saving,
                        testTag = "action_baby_save",
                    )
                },
            )

            // The error line sits right under the page bar, which is where the scroll-to-top
            // effect brings the user.
            formError?.let { message ->
                Text(
                    message,
                    color = palette.danger,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            if (readOnly) {
                Text(
                    stringResource(R.string.baby_readonly),
                    color = palette.ink2,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .padding(bottom = 8.dp)
                        .testTag("baby_readonly"),
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The preview uses the current form state, so unsaved changes to nickname, theme
                // color or photo show up immediately.
                BabyAvatar(
                    nickName = state.nickname,
                    themeKey = state.themeColor,
                    avatarPath = state.avatarPath,
                    size = 88.dp,
                    ringWidth = 3.dp,
                )
                if (!readOnly) {
                    Text(
                        stringResource(
                            if (state.avatarPath.isBlank()) {
                                // The label reads "pick" while avatarPath is blank and "change"
                                // once a path is set, including a freshly cropped one.
                                R.string.baby_avatar_pick
                            } else {
                                R.string.copy_change_photo
                            },
                        ),
                        color = LocalAppPalette.current.ink2,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .appClickable {
                                avatarPicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .testTag("action_baby_avatar"),
                    )
                }
            }

            // The crop dialog opens as soon as a picked uri is pending. The cropped result's
            // string form becomes avatarPath, which reaches storage only when the form is saved.
            avatarUri?.let { uri ->
                AvatarCropDialog(
                    sourceUri = uri,
                    onConfirm = { cropped ->
                        state.avatarPath = cropped.toString()
                        avatarUri = null
                    },
                    onDismiss = { avatarUri = null },
                )
            }

            BabyNicknameField(
                nickname = state.nickname,
                onNicknameChange = { state.nickname = it },
                readOnly = readOnly,
            )

            BabyTitleField(
                title = state.title,
                onTitleChange = { state.title = it },
                readOnly = readOnly,
            )

            // Opens the date-time picker defined near the end of this composable. Read-only rows
            // get no click handler, tag or chevron.
            LinedField(
                label = stringResource(R.string.babies_birthday),
                onClick = if (readOnly) null else ({ showBirthdayPicker = true }),
                clickTag = if (readOnly) null else "action_baby_birthday",
                trailing = if (readOnly) null else ({
                    Text("›", color = LocalAppPalette.current.ink3, fontSize = 18.sp)
                }),
            ) {
                // A blank birthday shows the prompt text in placeholder style instead of an empty
                // value.
                FieldValue(
                    state.birthday.ifBlank { stringResource(R.string.copy_pick_date_and_time) },
                    dim = state.birthday.isBlank(),
                )
            }

            LinedField(label = stringResource(R.string.babies_gender)) {
                BabyGenderField(readOnly = readOnly, form = state, p = palette)
            }

            // The relation is asked for only when creating. On edits, saveBaby passes null and
            // does not ask the repository to create a member.
            if (!isEdit) {
                LinedField(
                    label = stringResource(R.string.relation_prompt_title),
                    required = true,
                ) {
                    RelationPick(
                        choice = relationChoice,
                        custom = relationCustom,
                        onChoice = { relationChoice = it },
                        onCustom = { relationCustom = it },
                        tag = "field_baby_relation",
                    )
                }
            }

            LinedField(
                label = stringResource(R.string.babies_theme_color),
                required = true,
                note = stringResource(R.string.copy_only_the_avatar_ring_and_a_few_accents_n),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Read-only viewers see only the swatch that matches the stored color. The
                    // comparison ignores case, so a stored hex in lowercase still matches.
                    THEME_COLORS.forEach { colorHex ->
                        val selected = colorHex.equals(state.themeColor, ignoreCase = true)
                        if (!readOnly || selected) {
                            Swatch(
                                color = parseThemeColor(colorHex),
                                checked = selected,
                                onClick = { if (!readOnly) state.themeColor = colorHex },
                                testTag = "action_baby_theme_$colorHex",
                                size = 28.dp,
                            )
                        }
                    }
                }
            }

            // Turning premature correction off also clears the due date. A due date that is no
            // longer shown is then neither validated nor saved.
            BabyPretermFields(
                premature = state.prematureCorrection,
                dueDate = state.dueDate,
                onPrematureChange = { value ->
                    if (!readOnly) {
                        state.prematureCorrection = value
                        if (!value) state.dueDate = ""
                    }
                },
                onDueClick = { if (!readOnly) showDuePicker = true },
                readOnly = readOnly,
            )

            // The row's content lives entirely in the trailing slot. SetDefaultBabyContent
            // receives the same repository, scope, load flag and error setter the rest of the
            // screen uses.
            LinedField(
                label = stringResource(R.string.copy_set_as_default_baby),
                trailing = {
                    BabyDefaultSwitch(
                        readOnly = readOnly,
                        form = state,
                        p = palette,
                        isEdit = isEdit,
                        babyId = babyId,
                        scope = scope,
                        repository = repository,
                        context = context,
                        loadFailed = loadFailedState,
                        formError = formErrorState,
                    )
                },
            ) {}

            // Shown only for an existing baby that loaded successfully. requireNotNull holds
            // because isEdit is derived from babyId being non-null.
            if (isEdit && !loadFailed) {
                BabyFamilyEntryRow(
                    count = state.memberCount,
                    pendingCount = pendingCount,
                    onClick = { navController.navigate(Routes.babyMembers(requireNotNull(babyId))) },
                )
            }

            // Owners get delete and non-owners get leave. Both are hidden in create mode and after
            // a failed load.
            if (isEdit && state.isOwner && !loadFailed) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    TextAction(
                        text = context.getString(R.string.babies_delete),
                        onClick = { showDeleteDialog = true },
                        tone = TextTone.Danger,
                        testTag = "action_baby_delete",
                    )
                    Text(
                        stringResource(R.string.baby_delete_hint),
                        color = palette.ink3,
                        fontSize = 13.sp,
                    )
                }
            }

            if (isEdit && !state.isOwner && !loadFailed) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 28.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    TextAction(
                        text = context.getString(R.string.babies_leave_this),
                        onClick = { showLeaveDialog = true },
                        tone = TextTone.Danger,
                        testTag = "action_baby_leave",
                    )
                }
            }
        }
    }

    // The fallback is the current time truncated to the minute. It is the initial value when the
    // birthday is blank or fails to parse, and it is also the maximum, so a future birthday cannot
    // be picked. The minimum is 30 years before it.
    if (showBirthdayPicker) {
        val fallback = LocalDateTime.now().withSecond(0).withNano(0)
        val initial = runCatching {
            if (state.birthday.isBlank()) fallback else parseBabyBirthday(state.birthday)
        }.getOrDefault(fallback)
        AppDateTimePickerSheet(
            initial = initial,
            min = fallback.minusYears(30),
            max = fallback,
            onDismiss = { showBirthdayPicker = false },
            onConfirm = { value ->
                state.birthday = formatBabyBirthday(value)
                showBirthdayPicker = false
            },
        )
    }

    // The picker starts at the stored due date, or at today's ISO date when none is set. The
    // allowed range runs from two years back to one year ahead.
    if (showDuePicker) {
        AppCalendarPickerSheet(
            initial = state.dueDate.ifBlank { LocalDate.now().toString() },
            minDate = LocalDate.now().minusYears(2),
            maxDate = LocalDate.now().plusYears(1),
            onDismiss = { showDuePicker = false },
            onConfirm = { value ->
                state.dueDate = value
                showDuePicker = false
            },
        )
    }

    // The dialog closes before the delete coroutine starts. Any failure comes back as a form error
    // on this screen.
    if (showDeleteDialog) {
        AppConfirmDialog(
            title = stringResource(R.string.babies_delete_title, state.nickname),
            message = stringResource(R.string.baby_delete_hint),
            confirmText = stringResource(R.string.babies_delete),
            confirmIsDanger = true,
            onConfirm = {
                showDeleteDialog = false
                val id = requireNotNull(babyId)
                scope.launch {
                    deleteBaby(
                        repository = repository,
                        id = id,
                        navController = navController,
                        context = context,
                        formError = formErrorState,
                    )
                }
            },
            onDismiss = { showDeleteDialog = false },
        )
    }

    // Leaving goes through syncRepository, unlike delete and save, which use the baby repository.
    if (showLeaveDialog) {
        AppConfirmDialog(
            title = context.getString(R.string.babies_leave),
            message = context.getString(R.string.babies_leave_named, state.nickname),
            confirmText = context.getString(R.string.action_exit),
            confirmIsDanger = true,
            onConfirm = {
                showLeaveDialog = false
                val id = requireNotNull(babyId)
                scope.launch {
                    leaveSharedBaby(
                        syncRepository = syncRepository,
                        id = id,
                        navController = navController,
                        context = context,
                        formError = formErrorState,
                    )
                }
            },
            onDismiss = { showLeaveDialog = false },
        )
    }
}

/**
 * Order matters here. Validation and the relation check run before setSaving(true), so a rejected
 * form never leaves the screen stuck in the saving state. On success the screen pops back. On
 * failure the error is shown and saving is reset, so the user can try again.
 */
private fun saveBaby(
    state: BabyEditFormState,
    context: android.content.Context,
    isEdit: Boolean,
    babyId: String?,
    scope: kotlinx.coroutines.CoroutineScope,
    saving: Boolean,
    setError: (String?) -> Unit,
    setSaving: (Boolean) -> Unit,
    relationChoice: RelationChoice,
    relationCustom: String,
    repository: BabyRepository,
    navController: NavHostController,
) {
    // Second guard behind the disabled Save action, for a tap that lands before recomposition
    // disables it.
    if (saving) return
    val validationError = validateForm(state.nickname, state.birthday, state.dueDate, context)
    if (validationError != null) {
        setError(validationError)
        return
    }
    val relation: String?
    if (!isEdit) {
        try {
            relation = requireRelation(relationChoice, relationCustom, context)
        } catch (e: IllegalStateException) {
            setError(context.getString(BabyRelation.messageRes(e)))
            return
        }
    } else {
        relation = null
    }
    // Clears any earlier error before the new attempt, so a stale message is not shown while
    // saving.
    setError(null)
    setSaving(true)
    val now = System.currentTimeMillis()
    // The !! holds because isEdit means babyId is non-null. A new baby gets a freshly generated
    // random id.
    val id = if (isEdit) UUID.fromString(babyId!!) else UUID.randomUUID()
    // Edits keep ownerUserId, shareCode, createdAt and fridgeTtlDays from the loaded state. New
    // babies use an empty userId and share code, now as createdAt, and 4 fridge days. dueDate is
    // trimmed and becomes null when empty, so "  " is stored as null. isOwner is always true,
    // since Save is not offered on a read-only form.
    val baby = BabyEntity(
        id = id,
        ownerUserId = if (isEdit) state.ownerUserId else "",
        nickName = state.nickname.trim(),
        birthday = state.birthday.trim(),
        gender = state.gender,
        avatarPath = state.avatarPath,
        themeColor = state.themeColor,
        dueDate = state.dueDate.trim().ifEmpty { null },
        prematureCorrection = state.prematureCorrection,
        isDefault = state.isDefault,
        shareCode = if (isEdit) state.shareCode else "",
        deleted = false,
        createdAt = if (isEdit) state.originalCreatedAt else now,
        updatedAt = now,
        title = normalizeBabyTitle(state.title),
        fridgeTtlDays = if (isEdit) state.fridgeTtlDays else 4,
    )
    // The repository call runs off the click handler. Until it finishes, saving stays true and
    // Save stays disabled.
    scope.launch {
        try {
            // A relation member is created only for new babies. The normalized title is passed
            // both inside the entity and as its own argument.
            repository.save(
                baby = baby,
                isNew = !isEdit,
                relation = relation,
                title = normalizeBabyTitle(state.title),
            )
            navController.popBackStack()
        } catch (e: Exception) {
            setError(context.parentError("Baby", "保存宝宝失败", e, R.string.record_save_failed))
            setSaving(false)
        }
    }
}

/**
 * Keeps the current code when the observed value is null or blank, so an empty emission never
 * erases a known code. For example, current "ABC" with observed "" stays "ABC", and observed "XYZ"
 * replaces it.
 */
fun mergeObservedShareCode(current: String, observed: String?): String {
    return if (observed.isNullOrBlank()) current else observed
}

/**
 * Premature-correction switch plus a due-date row. In read-only mode the switch becomes on or off
 * text, and the due-date row has no click, tag or chevron.
 */
@Composable
fun BabyPretermFields(
    premature: Boolean,
    dueDate: String,
    onPrematureChange: (Boolean) -> Unit,
    onDueClick: () -> Unit,
    readOnly: Boolean = false,
) {
    val palette = LocalAppPalette.current
    LinedField(
        label = stringResource(R.string.copy_use_adjusted_age),
        trailing = {
            if (readOnly) {
                Text(
                    stringResource(if (premature) R.string.baby_switch_on else R.string.baby_switch_off),
                    color = palette.ink,
                    fontSize = 16.sp,
                )
            } else {
                SketchSwitch(
                    checked = premature,
                    onCheckedChange = onPrematureChange,
                    testTag = "action_baby_preterm",
                )
            }
        },
    ) {}
    // The due-date row exists only while correction is on. This matches the screen clearing
    // dueDate when the switch is turned off.
    if (!premature) return
    LinedField(
        label = stringResource(R.string.babies_due),
        onClick = if (readOnly) null else onDueClick,
        clickTag = if (readOnly) null else "action_baby_due",
        trailing = if (readOnly) null else ({
            Text("›", color = LocalAppPalette.current.ink3, fontSize = 18.sp)
        }),
    ) {
        FieldValue(
            dueDate.ifBlank { stringResource(R.string.copy_not_filled_in) },
            dim = dueDate.isBlank(),
        )
    }
}

/**
 * Entry row to the members page. It uses the singular resource only when count is exactly 1 and
 * shows a coral badge only when pendingCount is above 0.
 */
@Composable
fun BabyFamilyEntryRow(
    count: Int,
    pendingCount: Int,
    onClick: () -> Unit,
) {
    PaperRow(
        modifier = Modifier.padding(top = 18.dp),
        title = stringResource(R.string.baby_family_together),
        subtitle = stringResource(
            if (count == 1) R.string.baby_members_count_one else R.string.baby_members_count,
            count,
        ),
        onClick = onClick,
        testTag = "action_baby_members",
        leading = { Text("👪") },
        afterTitle = if (pendingCount > 0) {
            {
                Stamp(
                    text = stringResource(R.string.members_pending_badge, pendingCount),
                    tone = StampTone.Coral,
                )
            }
        } else {
            null
        },
        trailing = { Text("›", color = LocalAppPalette.current.ink3) },
    )
}

/**
 * Returns the first problem as a localized message, or null when the form is valid. Checks run in
 * order: nickname, birthday present, birthday parses, birthday not in the future, then due date
 * only when one is set.
 */
private fun validateForm(
    nickname: String,
    birthday: String,
    dueDate: String,
    context: android.content.Context,
): String? {
    if (nickname.isBlank()) return context.getString(R.string.copy_enter_a_nickname)
    if (birthday.isBlank()) return context.getString(R.string.copy_pick_a_birthday)
    validateBirthday(birthday, context)?.let { return it }
    // Parsing again here cannot throw, because validateBirthday has already returned null for the
    // same value.
    if (parseBabyBirthday(birthday).isAfter(LocalDateTime.now())) {
        return context.getString(R.string.copy_birthday_can_t_be_in_the_future)
    }
    if (dueDate.isNotBlank()) {
        validateDate(dueDate, context.getString(R.string.babies_due), context)?.let { return it }
    }
    return null
}

/**
 * Any exception from parseBabyBirthday is turned into the birthday format message instead of
 * propagating.
 */
private fun validateBirthday(value: String, context: android.content.Context): String? {
    return try {
        parseBabyBirthday(value)
        null
    } catch (_: Exception) {
        context.getString(R.string.babies_birthday_fmt)
    }
}

/**
 * Two-stage check. The regex rejects the wrong shape, such as a single-digit month.
 * LocalDate.parse then rejects values with the right shape that name no real day, such as month
 * 13. The value is trimmed in both steps.
 */
private fun validateDate(
    value: String,
    label: String,
    context: android.content.Context,
): String? {
    if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(value.trim())) {
        return context.getString(R.string.babies_date_fmt, label)
    }
    return try {
        LocalDate.parse(value.trim())
        null
    } catch (_: DateTimeParseException) {
        context.getString(R.string.babies_date_invalid, label)
    }
}

/**
 * Hex strings offered as theme colors and stored as-is in themeColor. parseThemeColor turns them
 * into Compose colors for display, and each hex also forms part of its swatch's test tag.
 */
internal val THEME_COLORS = listOf(
    "#E07A5F",
    "#E8A0A8",
    "#7EB8C9",
    "#8FBC8F",
    "#C4A77D",
    "#9B8EC4",
)
