/*
 * Draws one row of a pack's list by its PackRow kind: a section header, an item (a plain
 * checkable row, or a selectable row while organizing) or the draft row that adds an item. Every
 * intent leaves through PackActions; the caller owns the drag state and hands in the row's drag
 * handle modifier.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.pack.PackSectionGroup
import com.cyvador.bubbook.data.pack.PackKinds
import java.util.UUID

/**
 * Renders one PackRow by its kind and forwards every tap or edit as a PackActions call keyed by
 * section or item id. The caller owns the drag state and passes in the per-item drag handle
 * modifier.
 */
@Composable
internal fun PackRowContent(
    row: PackRow,
    organizing: Boolean,
    panel: PackPanel,
    groups: List<PackSectionGroup>,
    actions: PackActions,
    collapseEpoch: Int,
    isDragging: Boolean,
    draftText: String,
    onDraftTextChange: (String) -> Unit,
    clicksBlocked: () -> Boolean,
    dragHandle: (UUID) -> Modifier,
) {
    when (row) {
        is PackRow.Header -> {
            val section = row.group.section
            // 首段/末段标记，交给 Header 决定能否上移/下移
            val sectionIndex = groups.indexOfFirst { it.section.id == section.id }
            // If the section is missing from groups, indexOfFirst gives -1, so isFirst is false,
            // and isLast is also false unless groups is empty. onShift passes the header's
            // argument through unchanged.
            PackSectionHeader(
                group = row.group,
                folded = row.collapsed,
                editing = organizing,
                isFirst = sectionIndex == 0,
                isLast = sectionIndex == groups.lastIndex,
                onToggle = { actions.onToggleCollapse(section.id) },
                onAdd = { actions.onSectionDraft(section.id) },
                onRename = { actions.onRenameSection(section.id) },
                onDelete = { actions.onDeleteSection(section.id) },
                onShift = { actions.onShiftSection(section.id, it) },
            )
        }
        is PackRow.Item -> {
            val item = row.item
            // In organizing mode an item becomes a select-and-rename row; otherwise it is a
            // checkable row with swipe delete. Both rows get dragHandle(item.id), so items can be
            // dragged in either mode.
            if (organizing) {
                PackOrganizeRow(
                    item = item,
                    selected = item.id in panel.selected,
                    onSelect = { actions.onSelect(item.id) },
                    onRename = { actions.onRenameItem(item.id) },
                    dragging = isDragging,
                    modifier = dragHandle(item.id),
                )
            } else {
                // 拖拽刚结束时忽略点按。
                PackItemRow(
                    item = item,
                    onToggle = { if (!clicksBlocked()) actions.onToggle(item) },
                    onDelete = { actions.onSwipeDelete(item.id) },
                    revealWidth = collapseEpoch,
                    dragging = isDragging,
                    modifier = dragHandle(item.id),
                )
            }
        }
        is PackRow.Draft -> {
            val sectionId = row.sectionId
            // A null sectionId, or a section no longer in groups, leaves name null. The
            // placeholder then falls back to the generic pack_draft text instead of the
            // section-specific one.
            val name = if (sectionId != null) {
                groups.firstOrNull { it.section.id == sectionId }?.section?.name
            } else null
            val placeholder = name
                ?.let { n -> stringResource(R.string.pack_section_draft, n) }
                ?: stringResource(R.string.pack_draft)
            // The arguments are positional. Submitting calls onSubmitItem with this draft's
            // sectionId, and text is capped at PackKinds.MAX_ITEM_NAME. The idle callback exists
            // only for a sectioned draft and is null otherwise. The text and its change handler
            // come from the caller, so the draft survives recomposition of this row.
            PackDraftRow(
                placeholder,
                "field_pack_draft",
                "action_pack_add",
                { raw -> actions.onSubmitItem(sectionId, raw) },
                PackKinds.MAX_ITEM_NAME,
                Modifier.padding(horizontal = 22.dp),
                { onAdd ->
                    IconButton(onClick = onAdd) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                },
                sectionId?.let { id -> { actions.onIdleDraft(id) } },
                draftText,
                onDraftTextChange,
            )
        }
    }
}
