/*
 * Renders the page for logging a vaccine dose. VaccineMarkScreen loads the entry into
 * VaccineMarkViewModel, keyed on entryId and traceId, and reads the view model's draft fields. It
 * passes those fields to the stateless VaccineMarkForm, and the form's callbacks write back into
 * the view model or set local flags. Those flags open confirm dialogs and picker sheets over the
 * form. Each view-model action that finishes the page gets a callback that pops the back stack.
 * The form keeps only its own celebration animation state, and VaccineInfoCard adds static
 * template details for the entry.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.vaccine.ChinaVaccineTemplate
import com.cyvador.bubbook.data.vaccine.VaccineFunding
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.data.vaccine.formatVaccineMd
import com.cyvador.bubbook.data.vaccine.formatVaccineWhen
import com.cyvador.bubbook.data.vaccine.vaccineDisplayName
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.AppCalendarPickerSheet
import com.cyvador.bubbook.ui.components.AppDateTimePickerSheet
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlinx.coroutines.launch

/** Log-a-dose page: mark details, plan-in-schedule switch and optional note. */
@Composable
fun VaccineMarkScreen(
    navController: NavHostController,
    entryId: String,
    traceId: String?,
    viewModel: VaccineMarkViewModel = viewModel(),
) {
    // Restarts only when entryId or traceId changes, so recompositions with the same keys never
    // reload and overwrite the draft being edited.
    LaunchedEffect(entryId, traceId) { viewModel.load(entryId, traceId) }
    // Which sheet is open: "recommended", "actual" or null. The when block at the end matches
    // these exact strings, so any other value shows no sheet.
    var picker by remember { mutableStateOf<String?>(null) }
    // Starting value for the date-time sheet. It is captured when the row is tapped so the sheet
    // opens on the existing time, or on now truncated to the minute.
    var actualDraft by remember { mutableStateOf(LocalDateTime.now()) }
    var confirmRevoke by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmLink by remember { mutableStateOf(false) }
    val entry = viewModel.entry
    // False both while the entry is still null and for pending doses, so a missing entry takes the
    // pending path.
    val completed = entry?.completed == true

    // canSave lets a completed dose always save, but a pending dose only after its plan changed.
    // For example, an untouched pending dose with planDirty false keeps Save disabled. Turning the
    // plan switch on for an excluded dose opens the link dialog when canPromptComboLink holds,
    // instead of changing included.
    VaccineMarkForm(
        entry = entry,
        included = viewModel.included,
        recommendedYmd = viewModel.recommendedYmd,
        actualAt = viewModel.actualAt,
        note = viewModel.note,
        saving = viewModel.saving,
        canSave = !viewModel.saving && entry != null && (completed || viewModel.planDirty),
        today = LocalDate.now(),
        error = viewModel.error,
        onBack = { navController.popBackStack() },
        onSave = {
            if (completed) viewModel.saveCompleted { navController.popBackStack() }
            else viewModel.savePlan { navController.popBackStack() }
        },
        onIncluded = { newValue ->
            if (newValue && !viewModel.included && viewModel.canPromptComboLink) confirmLink = true
            else viewModel.included = newValue
        },
        onSuggested = { picker = "recommended" },
        onActual = {
            actualDraft = viewModel.actualAt ?: LocalDateTime.now().withSecond(0).withNano(0)
            picker = "actual"
        },
        onNote = { viewModel.note = it },
        onMark = { viewModel.mark { navController.popBackStack() } },
        onRevoke = { confirmRevoke = true },
        onDelete = { confirmDelete = true },
    )

    // Shown only once the entry is loaded. Penta keys pick their own body text and every other key
    // falls back to the tetra wording.
    if (confirmLink && entry != null) {
        val bodyRes = if (ChinaVaccineTemplate.isPentaKey(entry.templateKey)) {
            R.string.vaccine_link_dialog_body_penta
        } else {
            R.string.vaccine_link_dialog_body_tetra
        }
        // Confirm hands off to applyComboLink, which gets the back-stack pop as its callback.
        // Closing the dialog leaves included unchanged, so the switch stays off.
        AppConfirmDialog(
            title = stringResource(R.string.vaccine_link_dialog_title),
            message = stringResource(bodyRes),
            confirmText = stringResource(R.string.vaccine_link_dialog_all),
            dismissText = stringResource(R.string.action_cancel),
            secondaryText = stringResource(R.string.vaccine_link_dialog_one),
            onConfirm = {
                confirmLink = false
                viewModel.applyComboLink { navController.popBackStack() }
            },
            // "Just this one" includes only this single dose.
            onSecondary = {
                confirmLink = false
                viewModel.included = true
            },
            onDismiss = { confirmLink = false },
        )
    }

    // The flag is cleared before revoke runs, so the dialog closes at once rather than waiting for
    // the result.
    if (confirmRevoke) {
        AppConfirmDialog(
            title = stringResource(R.string.vaccine_revoke),
            message = stringResource(R.string.home_confirm_revoke_body),
            confirmText = stringResource(R.string.vaccine_revoke_action),
            confirmIsDanger = true,
            onConfirm = { confirmRevoke = false; viewModel.revoke { navController.popBackStack() } },
            onDismiss = { confirmRevoke = false },
        )
    }

    // Only reachable from the delete action, which the form shows just for pending doses with a
    // custom template key.
    if (confirmDelete) {
        AppConfirmDialog(
            title = stringResource(R.string.copy_delete_this_dose),
            message = stringResource(R.string.copy_this_custom_vaccine_leaves_the_plan_temp),
            confirmText = stringResource(R.string.swipe_delete),
            confirmIsDanger = true,
            onConfirm = { confirmDelete = false; viewModel.deleteCustom { navController.popBackStack() } },
            onDismiss = { confirmDelete = false },
        )
    }

    // The date sheet opens on the stored ymd string, or on today's ISO date when it is blank, and
    // writes the picked string straight back. The date-time sheet drops seconds and nanos, so
    // 09:30:42.5 is stored as 09:30.
    when (picker) {
        "recommended" -> AppCalendarPickerSheet(
            viewModel.recommendedYmd.ifBlank { LocalDate.now().toString() },
            minDate = LocalDate.of(2000, 1, 1),
            maxDate = LocalDate.now().plusYears(12),
            onDismiss = { picker = null },
            onConfirm = { viewModel.recommendedYmd = it; picker = null },
        )
        "actual" -> AppDateTimePickerSheet(
            initial = actualDraft,
            min = LocalDateTime.of(2000, 1, 1, 0, 0),
            max = LocalDate.now().plusYears(1).atTime(23, 59),
            onDismiss = { picker = null },
            onConfirm = {
                viewModel.actualAt = it.withSecond(0).withNano(0)
                picker = null
            },
        )
        else -> Unit
    }
}

/**
 * Log-dose body. Date rows open pickers through callbacks and the mark button owns its
 * celebration state.
 */
@Composable
@Suppress("LongParameterList")
fun VaccineMarkForm(
    entry: VaccinePlanEntity?,
    included: Boolean,
    recommendedYmd: String,
    actualAt: LocalDateTime?,
    note: String,
    saving: Boolean,
    canSave: Boolean,
    today: LocalDate,
    error: String?,
    infoExpanded: Boolean = false,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onIncluded: (Boolean) -> Unit,
    onSuggested: () -> Unit,
    onActual: () -> Unit,
    onNote: (String) -> Unit,
    onMark: () -> Unit,
    onRevoke: () -> Unit,
    onDelete: () -> Unit,
) {
    // Needed for UiCopy.from, which the name and date formatting helpers take.
    val context = LocalContext.current
    val palette = LocalAppPalette.current
    val reducedMotion = LocalReducedMotion.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Set through the setter passed to playCelebration. Together with burst, it blocks a second
    // tap while a celebration is running.
    var launching by remember { mutableStateOf(false) }
    // Drives the mark button's scaleX and scaleY through graphicsLayer, starting at normal size.
    val scale = remember { Animatable(1f) }
    // A nonzero value turns the celebration modifier on. Its completion callback sets it back to
    // 0, which also re-enables the mark button.
    var burst by remember { mutableIntStateOf(0) }
    // Stays Unspecified until both layout coordinates are attached when the button is tapped.
    var burstOrigin by remember { mutableStateOf(Offset.Unspecified) }
    var rootCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var buttonCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Resolved here because stringResource needs composition, while the celebration modifier only
    // takes plain text.
    val burstText = stringResource(R.string.vaccine_mark_done)
    val completed = entry?.completed == true

    // Padding for the IME combined with the navigation bars keeps the note field and buttons above
    // the keyboard. The root coordinates are kept so the button's centre can be mapped into them.
    val rootModifier = Modifier.fillMaxSize().background(palette.bg)
        .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
        .onGloballyPositioned { rootCoords = it }
    // The modifier exists only while burst is positive, so it is rebuilt for each new burst value.
    val celebrate = if (burst > 0) Modifier.vaccineCelebrate(burst, burstOrigin, burstText) { burst = 0 } else Modifier

    // The celebration is chained onto the root, so the effect can spread across the whole page
    // rather than just the button.
    Column(rootModifier.then(celebrate)) {
        PageBar(
            title = stringResource(R.string.copy_log_dose),
            nav = PageNav.Back,
            onNav = onBack,
            navTestTag = "action_back",
            action = PageBarAction(stringResource(R.string.action_save), onSave, canSave, "action_vaccine_save"),
        )
        // weight(1f) gives the scrolling area all the height left below the page bar. The bottom
        // padding keeps the last action clear of the edge.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 22.dp, end = 22.dp, bottom = 32.dp)) {
            // Shown even when the entry is null, so a load failure can still show its message.
            if (error != null) {
                Text(error, color = palette.danger, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
            // While the entry is null, only the bar and any error appear.
            entry?.let { row ->
                val copy = UiCopy.from(context)
                Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Illustration(IllustrationKind.Vaccine, 56.dp)
                    Text(vaccineDisplayName(row, copy), color = palette.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                    // Uses the recommendedYmd argument, the unsaved draft, rather than the row's
                    // stored date, so the line updates as soon as a new date is picked.
                    Text(stringResource(R.string.vaccine_dose_suggest, row.doseNumber, row.totalDoses, formatVaccineMd(recommendedYmd, copy, today)), color = palette.ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                }
                // Info card: collapsed preview (funding + price summary) that expands to the
                // price line, disease and tip on tap.
                VaccineInfoCard(entry = row, initiallyExpanded = infoExpanded)
                // Two fixed choices, true and false, rendered as check and cross. Each choice gets
                // its own test tag.
                LinedField(stringResource(R.string.copy_include_in_plan)) {
                    CirclePick(listOf(true, false), included, onIncluded, { if (it) "✓" else "✕" }, { if (it) "action_vaccine_include" else "action_vaccine_exclude" })
                }
                // Tip shown when a pending dose that is in the plan gets switched out of it;
                // combo vaccines get their own wording.
                if (!completed && !included && row.included) {
                    // row.included is the stored value and included is the unsaved switch, so
                    // turning the switch back on hides the tip again.
                    val tipRes = if (ChinaVaccineTemplate.isComboKey(row.templateKey)) {
                        R.string.vaccine_mark_single_exclude_combo
                    } else {
                        R.string.vaccine_mark_single_exclude_plain
                    }
                    Text(
                        stringResource(tipRes),
                        color = palette.ink2,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(palette.surface2)
                            .padding(horizontal = 10.dp, vertical = 7.dp)
                            .testTag("vaccine_single_exclude_tip"),
                    )
                }
                // Tapping only raises onSuggested. The screen decides which sheet opens.
                LinedField(
                    stringResource(R.string.copy_suggested_date),
                    onClick = onSuggested,
                    clickTag = "action_vaccine_suggested",
                    trailing = { Icon(LucideIcons.ChevronRight, contentDescription = null) },
                ) {
                    FieldValue(formatVaccineMd(recommendedYmd, copy, today), numeric = true)
                }
                LinedField(
                    stringResource(R.string.copy_given_on),
                    onClick = onActual,
                    clickTag = "action_vaccine_actual",
                    trailing = { Icon(LucideIcons.ChevronRight, contentDescription = null) },
                ) {
                    // With no given time, a placeholder appears in hint style without the serif
                    // face. The serif face is used only for a real time.
                    val text = if (actualAt == null) stringResource(R.string.vaccine_not_yet) else formatVaccineWhen(actualAt, copy, today)
                    FieldValue(text, dim = actualAt == null, numeric = actualAt != null)
                }
                LinedField(stringResource(R.string.vaccine_note_label), stacked = true) {
                    // The decoration box overlays the placeholder only while the note is empty.
                    // inner() is always drawn, so the field stays editable underneath.
                    BasicTextField(note, onNote, Modifier.fillMaxWidth().height(72.dp).testTag("field_vaccine_note"), textStyle = TextStyle(color = palette.ink, fontSize = 16.sp), cursorBrush = SolidColor(palette.accent),
                        decorationBox = { inner -> if (note.isEmpty()) Text(stringResource(R.string.form_optional_note), color = palette.ink3, fontSize = 16.sp); inner() })
                }
                Text(stringResource(R.string.copy_changing_the_suggested_date_doesn_t_writ), color = palette.ink3, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                // Pending doses get the mark action, plus delete for custom ones. Completed doses
                // only get revoke.
                if (!completed) {
                    // The label switches to the in-progress wording while saving, and the button
                    // is also disabled then.
                    val label = if (saving) stringResource(R.string.copy_marking) else stringResource(R.string.vaccine_mark_on_date)
                    // With reduced motion the dose is marked directly; otherwise the celebration
                    // starts from the button's centre.
                    SketchPrimaryButton(
                        text = label,
                        onClick = {
                            val ready = !saving && !launching && burst == 0
                            if (ready && reducedMotion) onMark()
                            else if (ready) {
                                // Reached only when nothing is saving, launching or bursting, so
                                // double taps cannot call onMark twice. The coordinates are copied
                                // to locals for null checks. If either is detached, burstOrigin
                                // keeps its previous value.
                                val root = rootCoords
                                val button = buttonCoords
                                if (root != null && button != null && root.isAttached && button.isAttached) {
                                    // Maps the button's own centre into root space. For example, a
                                    // 200 by 48 button uses local Offset(100, 24), which is then
                                    // shifted by the button's position in the root.
                                    burstOrigin = root.localPositionOf(button, Offset(button.size.width / 2f, button.size.height / 2f))
                                }
                                // Runs in the form's remembered scope, so leaving the page cancels
                                // it. playCelebration gets the scale, haptics, onMark and setters
                                // for launching and burst.
                                scope.launch {
                                    playCelebration(scale, haptic, onMark, { launching = it }, { burst = it })
                                }
                            }
                        },
                        modifier = Modifier.padding(top = 28.dp).onGloballyPositioned { buttonCoords = it }
                            .graphicsLayer { scaleX = scale.value; scaleY = scale.value },
                        testTag = "action_vaccine_mark",
                        icon = LucideIcons.Pencil,
                        fullWidth = true,
                        enabled = !saving && burst == 0,
                    )
                    // Deleting is offered only for custom template keys; built-in schedule doses
                    // have no such action.
                    if (ChinaVaccineTemplate.isCustomKey(row.templateKey)) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            TextAction(stringResource(R.string.copy_delete_this_dose), onDelete, "action_vaccine_delete_dose", tone = TextTone.Danger)
                        }
                    }
                } else {
                    // The only action for a completed dose. The screen asks for confirmation
                    // before revoking.
                    Box(Modifier.fillMaxWidth().padding(top = 28.dp), contentAlignment = Alignment.Center) {
                        TextAction(stringResource(R.string.vaccine_revoke), onRevoke, "action_vaccine_revoke", tone = TextTone.Danger)
                    }
                }
            }
        }
    }
}

/**
 * Tappable reference card under the dose name: collapsed = funding badge + price summary;
 * expanded = price line, disease and tip. Renders nothing for rows without static info.
 */
@Composable
private fun VaccineInfoCard(entry: VaccinePlanEntity, initiallyExpanded: Boolean) {
    // Returns before drawing anything when the template key has no static info, so custom or
    // unknown keys show no card.
    val info = ChinaVaccineTemplate.infoOf(entry.templateKey) ?: return
    val palette = LocalAppPalette.current
    // Keyed on entry.id as well, so moving to another entry resets the card to its initial state
    // instead of keeping the old toggle.
    var expanded by remember(initiallyExpanded, entry.id) { mutableStateOf(initiallyExpanded) }
    val isFree = info.funding == VaccineFunding.FREE
    val summary = if (isFree) {
        stringResource(R.string.vaccine_info_free_summary)
    } else {
        // Missing price bounds are shown as 0 rather than omitted.
        stringResource(R.string.vaccine_info_paid_summary, info.priceMin ?: 0, info.priceMax ?: 0)
    }
    val shape = remember { RoundedCornerShape(10.dp) }
    // The click handler comes before the background, border and inner padding, so a tap anywhere
    // on the card toggles it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .appClickable { expanded = !expanded }
            .background(palette.surface, shape)
            .border(BorderStroke(1.2.dp, palette.line), shape)
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .testTag("vaccine_info_card"),
    ) {
        // The summary takes the width left between the badge and the open or close label.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VaccineFundingBadge(info.funding)
            Text(summary, modifier = Modifier.weight(1f), color = palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(
                stringResource(if (expanded) R.string.vaccine_info_detail_close else R.string.vaccine_info_detail_open),
                color = palette.ink3,
                fontSize = 12.sp,
            )
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
            Spacer(Modifier.height(8.dp))
            // Free vaccines and keys with the flu prefix get fixed wording. Others show the
            // per-dose range and a total for the course. For example, min 100, max 150 and 2 doses
            // give totals of 200 to 300. A rotavirus key with the same prices always totals 300 to
            // 450.
            val priceLine = when {
                isFree -> stringResource(R.string.vaccine_info_price_free)
                entry.templateKey.startsWith("cn:flu:") -> {
                    stringResource(R.string.vaccine_info_price_flu)
                }
                else -> {
                    // Integer formatting with the China locale groups thousands, so 1500 becomes
                    // 1,500 in the totals.
                    val fmt = NumberFormat.getIntegerInstance(Locale.CHINA)
                    // Rotavirus is priced over three doses regardless of the plan's dose count.
                    val doses = if (entry.templateKey.startsWith("cn:rota:")) 3 else entry.totalDoses
                    val pmin = info.priceMin ?: 0
                    val pmax = info.priceMax ?: 0
                    // The totals are plain Int products of the per-dose bounds and the dose count.
                    // The per-dose bounds themselves are passed unformatted.
                    stringResource(R.string.vaccine_info_price_paid, pmin, pmax, doses, fmt.format(pmin * doses), fmt.format(pmax * doses))
                }
            }
            InfoDetailLine(stringResource(R.string.vaccine_info_price_label), priceLine)
            Spacer(Modifier.height(4.dp))
            InfoDetailLine(stringResource(R.string.vaccine_info_disease_label), stringResource(info.diseaseRes))
            Spacer(Modifier.height(4.dp))
            InfoDetailLine(stringResource(R.string.vaccine_info_tip_label), stringResource(info.tipRes))
        }
    }
}

/**
 * Label and body share one Text with two styles and nothing added between them, so any separator
 * must come from the label string.
 */
@Composable
private fun InfoDetailLine(label: String, body: String) {
    val palette = LocalAppPalette.current
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = palette.ink, fontWeight = FontWeight.Medium)) { append(label) }
            withStyle(SpanStyle(color = palette.ink2)) { append(body) }
        },
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
    )
}
