/*
 * Renders the home-screen checklist summary card from the view model's baby and item flows.
 * HomeChecklistCard collects both flows and turns the items into display rows with
 * ChecklistPresentation.rowsOf. It condenses those rows with homeCard and branches on the
 * resulting kind: an add prompt for Empty, a done row for AllDone, or a header plus pending rows
 * for Pending. In the Pending case the first two rows always show, and the rest sit inside an
 * animated disclosure that a "more" row toggles. ChecklistRule draws the wobbly separators, and
 * QuietRow serves both single-row states.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.components.sketch.SketchCheck
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.wobbleTopRule
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.time.ZoneId

/** Home entry card: a sketch paper card with wobble dividers between rows. */
@Composable
fun HomeChecklistCard(
    now: Long,
    zone: ZoneId,
    onOpen: () -> Unit,
    model: HomeChecklistViewModel = viewModel(),
) {
    // Kept as a State object rather than a delegate, so the null check here and the baby id read
    // later both come from the same collected value.
    val babyState = model.baby.collectAsStateWithLifecycle()
    // With no baby the card emits nothing and takes no space; the items flow is not collected in
    // that case.
    if (babyState.value == null) return
    val rows by model.items.collectAsStateWithLifecycle()
    val copy = rememberUiCopy()
    // Rows are rebuilt on every recomposition from the caller's now and zone, so due and overdue
    // text follows whatever clock the caller passes in.
    val ui = ChecklistPresentation.homeCard(ChecklistPresentation.rowsOf(rows, now, zone, copy))
    val palette = LocalAppPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .sketchCard(palette.surface, palette.ink, 16.dp, 61)
            .testTag("card_home_checklist"),
    ) {
        when (ui.kind) {
            HomeChecklistKind.Empty -> QuietRow(
                icon = { PaperLineIcon(LucideIcons.Plus, palette.accent) },
                title = stringResource(R.string.home_checklist_add),
                subtitle = stringResource(R.string.home_checklist_add_hint),
                onOpen = onOpen,
            )
            HomeChecklistKind.AllDone -> QuietRow(
                icon = { PaperLineIcon(LucideIcons.Check, palette.ok) },
                title = stringResource(R.string.home_checklist_all_done),
                subtitle = null,
                onOpen = onOpen,
            )
            HomeChecklistKind.Pending -> {
                val babyId = babyState.value?.id  // resets disclosure on baby switch
                // A plain remember, keyed on the id, so the card starts collapsed whenever a
                // different baby is selected.
                val expanded = remember(babyId) { mutableStateOf(false) }
                // With five shown rows, top gets two and rest gets three; with fewer than two, top
                // holds what exists and rest is empty.
                val top = ui.shown.take(2)
                val rest = ui.shown.drop(2)
                // Tapping anywhere on the header calls onOpen. The count shows ui.remainingCount
                // from the presentation, not the number of rows drawn below.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .appClickable(onClick = onOpen)
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .testTag("action_home_checklist_open"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.home_checklist_title),
                        color = palette.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The weighted spacer pushes the count and chevron to the end of the row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        stringResource(R.string.home_checklist_remaining_count, ui.remainingCount),
                        color = palette.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Icon(LucideIcons.ChevronRight, stringResource(R.string.home_checklist_open),
                        Modifier.size(18.dp), tint = palette.ink3)
                }
                // Every row is preceded by a rule, so the header is also separated from the first
                // row.
                top.forEach { row ->
                    ChecklistRule()
                    // Passes true for the row's id; only pending rows are listed here, so a tap
                    // always marks an item done.
                    HomePendingRow(row, { model.toggle(row.id, true) }, onOpen)
                }
                // AppMotion.spec receives the reduced-motion flag together with a default spec: an
                // IntSize spec for the expand and shrink size changes, and a Float spec for the
                // alpha fades.
                val sketchEx = LocalReducedMotion.current
                val motionSpec = AppMotion.spec(sketchEx, AppMotion.spatialDefault<IntSize>())
                val effectsSpec = AppMotion.spec(sketchEx, AppMotion.effectsDefault<Float>())
                val enter = expandVertically(animationSpec = motionSpec) +
                    fadeIn(animationSpec = effectsSpec)
                val exit = shrinkVertically(animationSpec = motionSpec) +
                    fadeOut(animationSpec = effectsSpec)
                // Visibility needs both the expanded flag and a non-empty rest, so an empty rest
                // never animates in an empty column.
                AnimatedVisibility(visible = expanded.value && rest.isNotEmpty(), enter = enter, exit = exit) {
                    Column {
                        rest.forEach { row ->
                            ChecklistRule()
                            HomePendingRow(row, { model.toggle(row.id, true) }, onOpen)
                        }
                    }
                }
                // When collapsed, a moreCount of 3 becomes the plural label with quantity 3 and
                // argument 3. When expanded, the same row reads as the collapse action.
                if (ui.moreCount > 0) {
                    ChecklistRule()
                    val moreLabel = if (expanded.value) stringResource(R.string.action_collapse)
                    else pluralStringResource(R.plurals.home_checklist_more_items, ui.moreCount, ui.moreCount)
                    val expandDesc = if (expanded.value) stringResource(R.string.action_collapse)
                    else stringResource(R.string.home_checklist_expand_remaining)
                    // Description tells screen readers whether a tap expands or collapses the list.
                    Text(
                        moreLabel,
                        Modifier
                            .fillMaxWidth()
                            .appClickable { expanded.value = !expanded.value }
                            .padding(horizontal = 14.dp, vertical = 7.dp)
                            .semantics { contentDescription = expandDesc }
                            .testTag("action_home_checklist_more"),
                        color = palette.ink3,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Renders one pending item as an always-unchecked check that calls onToggle, next to a text column
 * that calls onOpen. The title, the optional note and the due subtitle are each limited to one
 * ellipsized line, and the row gets 8dp of bottom padding only when a note is present.
 */
@Composable
fun HomePendingRow(row: ChecklistRowUi, onToggle: () -> Unit, onOpen: () -> Unit) {
    val palette = LocalAppPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, end = 14.dp, bottom = if (row.note.isNotEmpty()) 8.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tag includes the row id, so each row's toggle can be addressed on its own in tests.
        SketchCheck(checked = false, onCheckedChange = { onToggle() },
            testTag = "action_home_checklist_toggle_${row.id}",
            contentDescription = stringResource(R.string.action_check))
        Spacer(Modifier.width(2.dp))
        // The weight gives the text the remaining width so ellipsis can apply. Only this column
        // opens the checklist, so taps on the check never also open it.
        Column(
            Modifier.weight(1f).appClickable(onClick = onOpen),
        ) {
            Text(row.title, color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (row.note.isNotEmpty()) {
                Text(row.note, Modifier.padding(top = 1.dp), color = palette.ink2, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The subtitle switches to the accent colour when the row is overdue; otherwise it
            // uses the muted ink3.
            Text(ChecklistPresentation.homeSubtitle(row), Modifier.padding(top = 1.dp),
                color = if (row.overdue) palette.accent else palette.ink3,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Draws a full-width, 1dp-tall separator whose wobbly top line uses palette.line, inset 14dp on
 * each side with 1dp amplitude.
 */
@Composable
private fun ChecklistRule() {
    val palette = LocalAppPalette.current
    Spacer(
        Modifier.fillMaxWidth().height(1.dp).wobbleTopRule(palette.line,
            61, inset = 14.dp),
    )
}

/**
 * Draws a single clickable row for the Empty and AllDone states, with an icon, a title and an
 * optional subtitle of up to two lines. It carries the same test tag as the Pending header, so the
 * open action is found by one tag in every state.
 */
@Composable
private fun QuietRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    onOpen: () -> Unit,
) {
    val palette = LocalAppPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appClickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("action_home_checklist_open"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill set to false lets a long title shrink and ellipsize without
                // stretching a short one across the row.
                Text(title, color = palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (subtitle != null) {
                Text(subtitle, color = palette.ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Icon(LucideIcons.ChevronRight, stringResource(R.string.home_checklist_open),
            Modifier.size(18.dp), tint = palette.ink3)
    }
}
