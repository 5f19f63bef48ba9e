/*
 * Lists the current baby's active custom record types as rows and routes add, edit and delete
 * actions to navigation or the repository. The baby is resolved once, and that baby's types are
 * then observed. Each entity becomes a row whose subtitle comes from customTypeRowSubtitle.
 * Deletion takes two steps: a row's delete only stores its id in pendingDelete, and the repository
 * delete runs only after the confirm dialog is accepted.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomTypeDraft
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.navigation.Routes
import java.util.UUID
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.data.custom.CustomTypeColors
import com.cyvador.bubbook.data.custom.CustomTypeIcons
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.Swatch
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.input.pointer.pointerInput
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CustomIllustration
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.record.LineInput
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import kotlinx.coroutines.delay
import com.cyvador.bubbook.ui.components.sketch.wobbleBottomRule
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.text.style.TextAlign
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton

@Composable
fun CustomTypesScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val customRepository = remember(context) { CustomRecordRepository(context) }
    val babyRepository = remember(context) { BabyRepository(context) }
    // babyId stays null until the LaunchedEffect resolves a baby; until then the add action is
    // disabled and the types are observed with a null id.
    var babyId by remember { mutableStateOf<UUID?>(null) }
    var babyName by remember { mutableStateOf("") }
    // Keyed on Unit, so the baby is resolved only once while the screen stays in composition; if
    // there is no baby, the title stays empty.
    LaunchedEffect(Unit) {
        val baby = babyRepository.resolveCurrentBaby()
        babyId = baby?.id
        babyName = baby?.nickName ?: ""
    }
    // The list is empty until the flow first emits.
    val customTypes by customRepository.observeActiveByBaby(babyId)
        .collectAsStateWithLifecycle(initialValue = emptyList())
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    // Labels are read here in composition and passed in, because customTypeRowSubtitle is a plain
    // function with no resource access.
    val rowMoment = stringResource(R.string.custom_type_row_moment)
    val rowNumber = stringResource(R.string.custom_type_row_number)
    val rowTimer = stringResource(R.string.custom_measure_timer)
    val rows = customTypes.map { type ->
        CustomTypeRowUi(
            id = type.id.toString(),
            name = type.name,
            icon = type.icon,
            color = type.color,
            subtitle = customTypeRowSubtitle(type, rowMoment, rowNumber, rowTimer),
        )
    }
    CustomTypesBody(
        screenTitle = babyName,
        addEnabled = babyId != null,
        rows = rows,
        onBack = { navController.popBackStack() },
        onAdd = { navController.navigate(Routes.customTypeEdit(null)) },
        onEdit = { id -> navController.navigate(Routes.customTypeEdit(id)) },
        onDelete = { id -> pendingDelete = id },
    )
    // The local copy keeps the id captured by the confirm lambda after pendingDelete is reset to
    // null.
    val deleteId = pendingDelete
    if (deleteId != null) {
        AppConfirmDialog(
            title = stringResource(R.string.custom_delete_type_title),
            message = stringResource(R.string.custom_delete_type_body),
            confirmText = stringResource(R.string.swipe_delete),
            confirmIsDanger = true,
            onConfirm = {
                pendingDelete = null
                scope.launch { softDeleteCustomType(customRepository, deleteId) }
            },
            onDismiss = { pendingDelete = null },
        )
    }
}

/** 类型列表的纯渲染：页眉、空状态或可左滑删除的行、底部新建按钮。 */
@Composable
fun CustomTypesBody(
    screenTitle: String,
    addEnabled: Boolean,
    rows: List<CustomTypeRowUi>,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    val p = LocalAppPalette.current
    Column(Modifier.fillMaxSize().background(p.bg).testTag("screen_custom_types")) {
        PageBar(
            title = stringResource(R.string.settings_custom_records),
            nav = PageNav.Back,
            onNav = onBack,
            navTestTag = "action_back",
            subtitle = screenTitle.ifBlank { stringResource(R.string.settings_custom_records_sub_generic) },
        )
        if (rows.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                Text(stringResource(R.string.custom_types_empty_full), color = p.ink3, textAlign = TextAlign.Center)
            }
        } else {
            val listState = rememberLazyListState()
            val swipeEpoch = rememberSwipeCollapseEpoch(listState)
            LazyColumn(Modifier.weight(1f), state = listState) {
                items(rows, key = { it.id }) { row -> CustomTypeRow(row, onEdit, onDelete, swipeEpoch) }
            }
        }
        PaperFootBar {
            SketchPrimaryButton(
                stringResource(R.string.custom_type_create),
                onAdd,
                "action_custom_type_add",
                icon = LucideIcons.Plus,
                enabled = addEnabled,
            )
        }
    }
}

fun customTypeRowSubtitle(
    row: CustomRecordTypeEntity,
    moment: String,
    numberLabel: String,
    timerLabel: String,
): String = when (row.measure) {
    "none" -> moment
    "timer" -> timerLabel
    "number" -> {
        // Null or blank parts are dropped: a title "Weight" with unit "kg" gives "numberLabel ·
        // Weight kg", while having neither gives numberLabel alone.
        val titleUnit = listOfNotNull(row.numberTitle, row.numberUnit).filter { it.isNotBlank() }
        if (titleUnit.isEmpty()) numberLabel else "$numberLabel · ${titleUnit.joinToString(" ")}"
    }
    else -> error("\u672a\u77e5\u8ba1\u91cf\u65b9\u5f0f: ${row.measure}")
}

/*
 * Draws one entry of the custom types list as a palette-colored face inside a swipe-reveal
 * container. The row id is passed to both the edit and delete callbacks and also builds every test
 * tag.
 */
// One custom type row: swiping reveals a delete action in front of a paper-styled face.
@Composable
private fun CustomTypeRow(
    row: CustomTypeRowUi,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
    closeSignal: Int,
) {
    val p = LocalAppPalette.current
    // The row always starts closed. Tapping the revealed action deletes and opening the row edits,
    // both keyed by row.id. closeSignal is passed through unchanged from the caller.
    SwipeRevealAction(
        actionIcon = LucideIcons.Trash2,
        actionContentDescription = stringResource(R.string.swipe_delete),
        actionTestTag = "action_custom_type_swipe_${row.id}",
        onTriggered = { onDelete(row.id) },
        onContentClick = { onEdit(row.id) },
        modifier = Modifier.testTag("row_custom_type_${row.id}"),
        collapseSignal = closeSignal,
    ) {
        // The tags carry the id, so a row with id "a1" gets "row_custom_type_a1" on its container
        // and "row_custom_type_face_a1" on its face.
        PaperRow(
            title = row.name,
            testTag = "row_custom_type_face_${row.id}",
            modifier = Modifier
                .background(p.bg)
                .padding(horizontal = 20.dp),
            subtitle = row.subtitle,
            leading = { CustomTypeTile(row) },
        )
    }
}

/*
 * Edits an existing custom record type or creates a new one for a baby. Every form field is held
 * in remembered Compose state and passed, each with its setter, to the stateless
 * CustomTypeEditBody, so all trimming and validation happen here. When typeId is given, a
 * LaunchedEffect first fills the fields from CustomRecordRepository. The save and delete handlers
 * write through the repository on a coroutine and pop the back stack only after the write returns.
 * A null typeId means a new type, which belongs to the current baby from BabyRepository.
 */
@Composable
fun CustomTypeEditScreen(navController: NavHostController, typeId: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both repositories are keyed on the context, so recomposition reuses the same instances
    // instead of building new ones.
    val repo = remember(context) { CustomRecordRepository(context) }
    val babyRepo = remember(context) { BabyRepository(context) }
    var name by remember { mutableStateOf("") }
    var icon by remember { mutableStateOf("star") }
    var color by remember { mutableStateOf("#5E8A86") }
    var measure by remember { mutableStateOf("none") }
    var numberTitle by remember { mutableStateOf("") }
    var numberUnit by remember { mutableStateOf("") }
    var tagTitle by remember { mutableStateOf("") }
    var options by remember { mutableStateOf<List<String>>(emptyList()) }
    var optionInput by remember { mutableStateOf("") }
    var hasNote by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var optionError by remember { mutableStateOf<String?>(null) }
    var showDelete by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // This stays null until the load effect has resolved a baby, and onSave refuses to save while
    // it is null.
    var babyId by remember { mutableStateOf<UUID?>(null) }

    // A new type belongs to the current baby; an existing one is loaded together with its baby.
    LaunchedEffect(typeId) {
        // The effect runs again whenever typeId changes, and it never loads any fields for a new
        // type.
        if (typeId == null) {
            val baby = babyRepo.resolveCurrentBaby()
                ?: error("\u6ca1\u6709\u5f53\u524d\u5b9d\u5b9d")
            babyId = baby.id
            return@LaunchedEffect
        }
        val type = repo.getById(UUID.fromString(typeId))
            ?: error("\u81ea\u5b9a\u4e49\u7c7b\u578b\u4e0d\u5b58\u5728")
        // The returned baby is not kept; the call only checks that the type's baby is found, and
        // it throws before any field is overwritten.
        babyRepo.getBabyById(type.babyId)
            ?: error("\u5b9d\u5b9d\u4e0d\u5b58\u5728\u6216\u4e0d\u5c5e\u4e8e\u5f53\u524d\u7528\u6237")
        babyId = type.babyId
        name = type.name
        icon = type.icon
        color = type.color
        measure = type.measure
        numberTitle = type.numberTitle ?: ""
        numberUnit = type.numberUnit ?: ""
        tagTitle = type.tagTitle ?: ""
        options = type.tagOptions()
        hasNote = type.hasNote
    }

    val onAddOption: () -> Unit = {
        val option = optionInput.trim()
        if (option.isNotEmpty()) {
            // The trimmed text is compared case-sensitively, so "Red" and "red" are both accepted,
            // while blank input is ignored without an error.
            if (option in options) {
                optionError = context.getString(R.string.custom_tag_option_dup)
            } else {
                options = options + option
                optionInput = ""
                optionError = null
            }
        }
    }

    val onSave: () -> Unit = {
        val currentBabyId = babyId
        val trimmedName = name.trim()
        if (currentBabyId == null) {
            status = context.getString(R.string.copy_pick_a_baby_first)
        } else if (trimmedName.isEmpty()) {
            status = context.getString(R.string.care_name_empty)
        } else if (!saving) {
            saving = true
            // A pending option that was typed but not added yet is saved too.
            val pending = optionInput.trim()
            // For example, options ["A"] with input " B " saves ["A", "B"], while input "A" saves
            // just ["A"] and shows no duplicate error.
            val finalOptions = if (pending.isNotEmpty() && pending !in options) options + pending else options
            scope.launch {
                try {
                    // Blank number title, number unit and tag title are stored as null rather than
                    // as empty strings.
                    val draft = CustomTypeDraft(
                        name = trimmedName,
                        icon = icon,
                        color = color,
                        measure = measure,
                        numberTitle = numberTitle.trim().ifEmpty { null },
                        numberUnit = numberUnit.trim().ifEmpty { null },
                        tagTitle = tagTitle.trim().ifEmpty { null },
                        tagOptions = finalOptions,
                        hasNote = hasNote
                    )
                    if (typeId == null) repo.add(currentBabyId, draft) else repo.update(UUID.fromString(typeId), draft)
                    // Reached only if save returns normally; on an exception the message goes to
                    // status and the screen stays open.
                    navController.popBackStack()
                } catch (e: Exception) {
                    status = e.message
                    saving = false
                }
            }
        }
    }

    // The arguments are positional, so their order must match CustomTypeEditBody's parameter list.
    // The tag title and the option input are cut to 8 characters as they are typed.
    CustomTypeEditBody(
        typeId == null,
        name,
        { name = it },
        icon,
        { icon = it },
        color,
        { color = it },
        measure,
        { measure = it },
        numberTitle,
        { numberTitle = it },
        numberUnit,
        { numberUnit = it },
        tagTitle,
        { tagTitle = it.take(8) },
        options,
        { option -> options = options.filter { it != option } },
        optionInput,
        {
            optionInput = it.take(8)
            // Editing the input clears a duplicate error left over from the previous attempt.
            optionError = null
        },
        onAddOption,
        hasNote,
        { hasNote = it },
        status,
        { navController.popBackStack() },
        onSave,
        { showDelete = true },
        optionError
    )

    // The dialog appears only for an existing type, since a new one has nothing to delete.
    if (showDelete && typeId != null) {
        AppConfirmDialog(
            title = stringResource(R.string.custom_delete_type_title),
            message = stringResource(R.string.custom_delete_type_body),
            confirmText = stringResource(R.string.swipe_delete),
            confirmIsDanger = true,
            onConfirm = {
                showDelete = false
                scope.launch {
                    // showDelete was already reset, so the dialog closes before the delete runs,
                    // and the screen pops once the delete returns.
                    repo.softDelete(UUID.fromString(typeId))
                    navController.popBackStack()
                }
            },
            onDismiss = { showDelete = false }
        )
    }
}

/*
 * Renders a stateless form for creating or editing a custom type: every field value comes in from
 * the caller and every edit goes back out through its paired callback, so the only state kept here
 * is the scroll position. The top bar holds Back and Save, and a scrolling column below it shows
 * an error line, the name field, an icon grid, colour swatches with a hue bar, a measure choice,
 * the tag title with its option list, and a delete action for existing types. Validation is left
 * to the caller, which reports problems back through errorText and optionError.
 */
/**
 * The parameters come in value/callback pairs such as name/onName and icon/onIcon. The caller must
 * feed each new value back in, or the edit will not appear on screen.
 */
@Composable
fun CustomTypeEditBody(
    isNew: Boolean,
    name: String,
    onName: (String) -> Unit,
    icon: String,
    onIcon: (String) -> Unit,
    color: String,
    onColor: (String) -> Unit,
    measure: String,
    onMeasure: (String) -> Unit,
    numberTitle: String,
    onNumberTitle: (String) -> Unit,
    numberUnit: String,
    onNumberUnit: (String) -> Unit,
    tagTitle: String,
    onTagTitle: (String) -> Unit,
    options: List<String>,
    onRemoveOption: (String) -> Unit,
    optionDraft: String,
    onOptionDraft: (String) -> Unit,
    onAddOption: () -> Unit,
    hasNote: Boolean,
    onHasNote: (Boolean) -> Unit,
    errorText: String?,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onAskDelete: () -> Unit,
    optionError: String? = null,
) {
    val palette = LocalAppPalette.current
    customColor(color)
    val scroll = rememberScrollState()
    // Scroll back to the top so a new error message is visible.
    LaunchedEffect(errorText) {
        // The effect is keyed on errorText, so it runs again only when the message changes.
        // Repeating the same message does not scroll again, and clearing it to null leaves the
        // scroll where it is.
        if (errorText != null) scroll.scrollTo(0)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .imePadding()
            .testTag("screen_custom_type_edit")
    ) {
        // The title depends on isNew. Save is always offered; its outcome comes back only through
        // errorText.
        PageBar(
            title = stringResource(if (isNew) R.string.custom_type_new else R.string.custom_type_edit),
            nav = PageNav.Back,
            onNav = onBack,
            navTestTag = "action_back",
            action = PageBarAction(stringResource(R.string.action_save), onSave, true, "action_custom_type_save"),
        )
        // weight(1f) gives the scrolling column whatever height is left below the bar, so the bar
        // stays fixed while the fields scroll. The outer imePadding shrinks that space when the
        // keyboard opens.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp)
        ) {
            // The error sits at the very top of the scrolled content, which is why scrolling to 0
            // above is enough to reveal it.
            if (errorText != null) {
                Text(
                    errorText,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = palette.danger,
                    fontSize = 13.sp
                )
            }
            LinedField(stringResource(R.string.custom_type_name)) {
                PlainField(name, onName, stringResource(R.string.custom_type_name_hint), "", Modifier.fillMaxWidth().testTag("field_custom_type_name"))
            }
            LinedField(stringResource(R.string.custom_type_icon), stacked = true) {
                // The soft tint is worked out once from the current colour and shared by every
                // icon well.
                val soft = customSoft(color, palette)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Icons are laid out in rows of six, with the last row holding the remainder;
                    // 20 icons give rows of 6, 6, 6 and 2. A well is marked selected only when its
                    // key equals icon exactly.
                    CustomTypeIcons.ALL.chunked(6).forEach { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            row.forEach { ic ->
                                IconWell(ic, color, icon == ic, soft, { onIcon(ic) }, "action_custom_icon_$ic")
                            }
                        }
                    }
                }
            }
            LinedField(stringResource(R.string.custom_type_color), stacked = true) {
                // Swatches come in rows of eight. A swatch shows as selected only when color
                // matches that preset string exactly.
                CustomTypeColors.ALL.chunked(8).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        row.forEach { c ->
                            Swatch(customColor(c), color == c, { onColor(c) }, "action_custom_color_$c", size = 24.dp)
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(R.string.custom_type_hue),
                        color = palette.ink3,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The hue bar writes through the same onColor as the swatches. A colour picked
                    // here may match no preset, and then no swatch is marked.
                    CustomHueBar(color, onColor)
                }
            }
            // The first value of each pair is the key stored in measure, and the second is its
            // label resource.
            val measures = listOf(
                "none" to R.string.custom_measure_none,
                "number" to R.string.custom_measure_number,
                "timer" to R.string.custom_measure_timer,
            )
            LinedField(stringResource(R.string.custom_type_measure)) {
                CirclePick(
                    measures.map { it.first },
                    measure,
                    onMeasure,
                    { key -> stringResource(measures.first { it.first == key }.second) },
                    { "action_custom_measure_$it" },
                    spacing = 14.dp
                )
            }
            // The number fields appear only for the "number" measure. Switching to another measure
            // hides them, but their values stay with the caller.
            if (measure == "number") {
                LinedField(stringResource(R.string.custom_number_title)) {
                    PlainField(numberTitle, onNumberTitle, "", "", Modifier.fillMaxWidth().testTag("field_custom_number_title"))
                }
                LinedField(stringResource(R.string.custom_number_unit)) {
                    PlainField(numberUnit, onNumberUnit, "", "", Modifier.fillMaxWidth().testTag("field_custom_number_unit"))
                }
            }
            LinedField(
                stringResource(R.string.custom_tag_title),
                stacked = true,
                labelNote = stringResource(R.string.custom_tag_hint),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PlainField(tagTitle, onTagTitle, "", "", Modifier.fillMaxWidth().testTag("field_custom_tag_title"))
                    // Each option row passes the option's text to onRemoveOption and uses it in
                    // its test tag, so removal works by value rather than by position.
                    options.forEach { option ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(option, modifier = Modifier.weight(1f))
                            TextAction("×", { onRemoveOption(option) }, "action_custom_option_remove_$option")
                        }
                    }
                    PlainField(optionDraft, onOptionDraft, "", "", Modifier.fillMaxWidth().testTag("field_custom_option_draft"))
                    // onAddOption takes no argument, so the caller must read the pending text from
                    // its own optionDraft. Any rejection comes back as optionError just below.
                    TextAction("+", onAddOption, "action_custom_option_add")
                    if (optionError != null) {
                        Text(optionError, fontSize = 12.sp)
                    }
                }
            }
            // Delete is shown only when editing an existing type. It calls onAskDelete, and this
            // body removes nothing itself.
            if (!isNew) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    TextAction(
                        stringResource(R.string.custom_type_delete_action),
                        onAskDelete,
                        "action_custom_type_delete",
                        tone = TextTone.Danger
                    )
                }
            }
        }
    }
}

/*
 * Private pieces of the custom-type editor: a hue bar that turns a horizontal touch position into
 * a color string, an icon tile that fills with a given color when selected, and a text field that
 * hands its work to LineInput. The color travels as a string. The hue bar reads it with
 * CustomTypeColors.hueDegrees to place its thumb and reports new colors through onColor. The thumb
 * only moves when the caller stores that value and passes it back in. All three read ink tones
 * from LocalAppPalette.
 */
/** 自定义题材：色相条。拖动色相条改颜色 */
@Composable
private fun CustomHueBar(color: String, onColor: (String) -> Unit) {
    val palette = LocalAppPalette.current
    val hue = CustomTypeColors.hueDegrees(color)
    // Thirteen stops at 30° steps run from 0° (index 0) to 360° (index 12), so the gradient starts
    // and ends at the two ends of the hue range.
    val stops = List(13) { index -> Color(android.graphics.Color.parseColor(CustomTypeColors.fromHue(index * 30f))) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clip(CircleShape)
            .testTag("action_custom_hue")
            .pointerInput(onColor) {
                // 按下与拖动时的横向位置换算成色相
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Coercing the width to at least 1 keeps the division below from dividing by
                    // zero when the bar has no width yet.
                    val width = size.width.coerceAtLeast(1)
                    // The press alone already sets a color, so a tap without a drag still changes
                    // the hue. Clamping keeps a finger past either edge at 0° or 360°. For
                    // example, x = 150 on a width of 300 gives 0.5, which is 180°.
                    onColor(CustomTypeColors.fromHue((down.position.x / width).coerceIn(0f, 1f) * 360f))
                    // Only the pointer that pressed down is tracked. Consuming each change stops
                    // enclosing gesture handlers from also acting on the drag.
                    drag(down.id) { change ->
                        change.consume()
                        onColor(CustomTypeColors.fromHue((change.position.x / width).coerceIn(0f, 1f) * 360f))
                    }
                }
            }
    ) {
        Canvas(Modifier.matchParentSize()) {
            drawRect(Brush.horizontalGradient(stops))
        }
        val thumb = 22.dp
        // The thumb travels over maxWidth minus its own size, so at 360° its right edge meets the
        // bar's end. For example, a 300dp bar at 180° gives (300 − 22) × 0.5 = 139dp.
        val offset = (maxWidth - thumb) * (hue / 360f)
        // Each padding shrinks the next layer, giving an ink ring, then a white ring, then the
        // color fill inside.
        Box(
            modifier = Modifier
                .offset(x = offset)
                .align(Alignment.CenterStart)
                .size(thumb)
                .border(1.5.dp, palette.ink, CircleShape)
                .padding(1.5.dp)
                .border(2.dp, androidx.compose.ui.graphics.Color.White, CircleShape)
                .padding(2.dp)
                .clip(CircleShape)
                .background(customColor(color))
        )
    }
}

/** 图标库方块；选中时用传入颜色填充，未选中时描虚线边。 */
@Composable
private fun IconWell(
    illustrationName: String,
    illustrationStyle: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
    testTag: String
) {
    val palette = LocalAppPalette.current
    // Because of remember, the same WobbleShape object is reused across recompositions.
    val shape = remember { WobbleShape(cornerRadius = 11.dp, seed = 21) }
    Box(
        modifier = Modifier
            .size(46.dp)
            .drawBehind {
                val outline = shape.createOutline(size, layoutDirection, this)
                // This cast requires createOutline to return Outline.Generic. Any other outline
                // type would throw here.
                val path = (outline as androidx.compose.ui.graphics.Outline.Generic).path
                // The fill is drawn before the stroke so that the border sits on top of the color.
                if (selected) drawPath(path, color)
                drawPath(
                    path,
                    if (selected) palette.ink else palette.ink3,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(
                        width = 1.6.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = if (selected) null else PathEffect.dashPathEffect(
                            floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                        )
                    )
                )
            }
            .appClickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        CustomIllustration(
            iconKey = illustrationName,
            colorHex = illustrationStyle,
            size = 30.dp
        )
    }
}

/** 无边框输入，交给 LineInput 绘制。 */
@Composable
private fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    // The fifth argument to LineInput is fixed to true for every PlainField. The other arguments
    // pass straight through.
    LineInput(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder.ifEmpty { label },
        testTag = "",
        true,
        modifier = modifier
    )
}

/*
 * Renders the editor for a custom tag: a title input, an option input with an add chip, an
 * optional error line, and removable chips for the existing options with a count. All data is
 * hoisted. The composable keeps only focus flags and requesters, and reports edits, additions and
 * removals through its callbacks. The two focus flags, the keyboard inset and the option count
 * drive an effect that scrolls the whole block into view. The option cap decides whether the
 * title's IME action moves to the option input or just clears focus, and whether adding is offered
 * at all.
 */
/**
 * Cap on options. From 12 upward the option input is disabled and the add chip is hidden, but this
 * composable never rejects an add itself, so onAddOption must enforce the limit.
 */
private const val CUSTOM_TAG_MAX_OPTIONS = 12

@Composable
internal fun TagOptionsEditor(
    tagTitle: String,
    onTagTitle: (String) -> Unit,
    options: List<String>,
    onRemoveOption: (String) -> Unit,
    optionInput: String,
    onOptionInput: (String) -> Unit,
    onAddOption: () -> Unit,
    error: String?
) {
    val palette = LocalAppPalette.current
    // With 11 options this is false and the add path stays open. With 12 it is true.
    val optionsFull = options.size >= CUSTOM_TAG_MAX_OPTIONS
    // Remembered so the same requester survives recomposition. It is attached to the option input
    // and requested from the title's Next action.
    val optionFocusRequester = remember { FocusRequester() }
    // The title input takes focus when the editor first shows.
    val titleFocusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { titleFocusRequester.requestFocus() }
    val optionFocusManager = LocalFocusManager.current
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Two separate flags let the effect tell whether either input holds focus. Each is written
    // from its input's onFocusChanged.
    val tagTitleFocused = remember { mutableStateOf(false) }
    val optionInputFocused = remember { mutableStateOf(false) }
    // The inset is in pixels and is 0 while the keyboard is hidden. Reading it during composition
    // means a change in keyboard height gives a new key for the effect below.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Brings the whole block into view when the keyboard is open while one of its inputs has focus.
    LaunchedEffect(tagTitleFocused.value, optionInputFocused.value, imeBottom, options.size) {
        // Any key change cancels the running effect and starts it again. Keying on options.size
        // scrolls once more after a chip is added and the column grows.
        if (!tagTitleFocused.value && !optionInputFocused.value) return@LaunchedEffect
        if (imeBottom > 0) {
            // The short wait gives layout time to settle before the request. If a key changes
            // during the wait, this coroutine is cancelled and the new run waits again.
            delay(50L)
            bringIntoViewRequester.bringIntoView()
        }
    }
    // The requester sits before the padding in the modifier chain, so its bounds cover the whole
    // column plus the 32 dp bottom margin, not just the focused field.
    Column(
        modifier = Modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        UnderlinedInput(41) { onFocus ->
            LineInput(
                value = tagTitle,
                onValueChange = onTagTitle,
                placeholder = stringResource(R.string.custom_tag_title_hint),
                testTag = "field_custom_tag_title",
                singleLine = true,
                modifier = Modifier.focusRequester(titleFocusRequester).onFocusChanged {
                    // Updates the local flag for the effect and also forwards focus to the
                    // wrapper's onFocus callback.
                    tagTitleFocused.value = it.isFocused
                    onFocus(it.isFocused)
                },
                imeAction = if (optionsFull) ImeAction.Done else ImeAction.Next,
                onDone = if (optionsFull) {
                    { optionFocusManager.clearFocus() }
                } else {
                    { optionFocusRequester.requestFocus() }
                }
            )
        }
        Column(modifier = Modifier.padding(top = 18.dp)) {
            Text(
                stringResource(R.string.custom_tag_options),
                color = palette.ink2,
                fontSize = 16.sp,
                lineHeight = 20.sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Weight 1f gives the input whatever row width the add chip leaves over.
                UnderlinedInput(57, Modifier.weight(1f)) { onFocus ->
                    LineInput(
                        value = optionInput,
                        onValueChange = onOptionInput,
                        placeholder = stringResource(R.string.custom_tag_option_hint),
                        testTag = "field_custom_tag_option_input",
                        singleLine = true,
                        enabled = !optionsFull,
                        modifier = Modifier.focusRequester(optionFocusRequester).onFocusChanged {
                            optionInputFocused.value = it.isFocused
                            onFocus(it.isFocused)
                        },
                        imeAction = ImeAction.Done,
                        onDone = onAddOption
                    )
                }
                if (!optionsFull) {
                    SketchChip(
                        text = stringResource(R.string.custom_tag_add),
                        selected = false,
                        testTag = "action_custom_tag_add",
                        onClick = onAddOption,
                        modifier = Modifier.padding(start = 10.dp),
                        add = true
                    )
                }
            }
            error?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = palette.danger,
                    fontSize = 13.sp
                )
            }
            if (options.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip passes its option value back on removal. With duplicate values the
                    // test tags collide, and the callback decides which entry goes.
                    options.forEach { option ->
                        SketchChip(
                            text = "$option ×",
                            selected = true,
                            testTag = "action_custom_tag_remove_$option",
                            onClick = remember(onRemoveOption, option) {
                                { onRemoveOption(option) }
                            }
                        )
                    }
                    // Placed inside the FlowRow, the count wraps as the last item after the chips.
                    // With 3 options the string is formatted with 3 and 12. It is shown only when
                    // at least one option exists.
                    Text(
                        stringResource(
                            R.string.custom_tag_option_count,
                            options.size,
                            CUSTOM_TAG_MAX_OPTIONS
                        ),
                        color = palette.ink3,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/*
 * Wraps an input so its sketched bottom rule follows focus: the caller's content gets a callback,
 * and each Boolean it reports updates local state that redraws the rule's colour and width.
 */
// Input wrapper drawing a hand-sketched bottom rule that thickens and takes the accent colour while focused.
@Composable
private fun UnderlinedInput(
    seed: Int,
    modifier: Modifier = Modifier,
    content: @Composable (onFocus: (Boolean) -> Unit) -> Unit,
) {
    val palette = LocalAppPalette.current
    // Focus starts false, so the rule draws in ink3 at 1.4 dp until the content reports focus.
    var focused by remember { mutableStateOf(false) }
    // Padding is chained after the rule modifier, so that modifier sees the box including the 10
    // dp top and bottom padding.
    Box(
        modifier = modifier
            .wobbleBottomRule(
                color = if (focused) palette.accent else palette.ink3,
                seed = seed,
                stroke = (if (focused) 1.8 else 1.4).dp,
            )
            .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // This lambda is the only writer of focused, so the content must report both true and
        // false or the rule keeps its last style.
        content { focused = it }
    }
}
