/*
 * Renders one LazyColumn row by switching on its PackRow variant, resolving the index the same way
 * the key and contentType adapters do. Header and Item rows are wrapped in ReorderableItem under
 * their row key, so the shared ReorderableLazyListState can drag them. Draft rows are not wrapped,
 * so they never take part in reordering. User intents leave only through PackActions callbacks.
 * Drag bookkeeping (draggingId, dragEndedAt) and the local and pending states pass unchanged into
 * PackItemContent, which reads and writes them.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.pack.PackSectionGroup
import java.util.UUID
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

/** 行渲染：Header/Item 接入拖拽排序，Draft 行负责输入新条目。 */
class PackBodyItemContent(
    private val items: List<PackRow>,
    private val reorderState: ReorderableLazyListState,
    private val actions: PackActions,
    private val organizing: Boolean,
    private val panel: PackPanel,
    private val haptic: HapticFeedback,
    private val computed: List<Any>,
    private val swipeEpoch: Int,
    private val draggingId: MutableState<UUID?>,
    private val dragEndedAt: MutableLongState,
    private val local: MutableState<PackLocal>,
    private val pending: MutableState<PackLocal>,
    private val groups: List<PackSectionGroup>,
    private val draftText: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws if index falls outside items, so the index must come from a list built
        // on this same items list.
        val row = items[index]
        when (row) {
            is PackRow.Header -> scope.ReorderableItem(reorderState, key = row.key) { _ ->
                val section = row.group.section
                // The position comes from groups, not from items, because items also holds Item
                // and Draft rows. If the section is not found, the result is -1, so the header is
                // neither first nor last; with an empty groups list, lastIndex is also -1 and
                // isLast becomes true.
                val sectionIndex = groups.indexOfFirst { it.section.id == section.id }
                // 首段/末段标记，交给 Header 决定能否上移/下移
                val isFirst = sectionIndex == 0
                val isLast = sectionIndex == groups.lastIndex
                // Keying on actions and section keeps the same lambda instances across
                // recompositions and rebuilds them only when either one changes.
                val onToggle = remember(actions, section) { { actions.onToggleSection(section) } }
                val onMoveUp = remember(actions, section) { { actions.onMoveSectionUp(section) } }
                val onMoveDown = remember(actions, section) { { actions.onMoveSectionDown(section) } }
                val onDelete = remember(actions, section) { { actions.onDeleteSection(section) } }
                val onRename = remember(actions, section) { { name: String -> actions.onRenameSection(section, name) } }
                PackSectionHeader(
                    row.group,
                    row.collapsed,
                    organizing,
                    isFirst,
                    isLast,
                    onToggle,
                    onMoveUp,
                    onMoveDown,
                    onDelete,
                    onRename,
                )
            }
            is PackRow.Item -> scope.ReorderableItem(reorderState, key = row.key) { isDragging ->
                PackItemContent(
                    row = row,
                    organizing = organizing,
                    panel = panel,
                    actions = actions,
                    haptic = haptic,
                    computed = computed,
                    swipeEpoch = swipeEpoch,
                    draggingId = draggingId,
                    dragEndedAt = dragEndedAt,
                    local = local,
                    pending = pending,
                )
            }
            is PackRow.Draft -> {
                // A draft row may belong to no section; then the name stays null and the generic
                // prompt is used.
                val sectionId = row.sectionId
                val name = if (sectionId != null) {
                    groups.firstOrNull { it.section.id == sectionId }?.section?.name
                } else null
                // For example, a sectionId found in groups formats pack_section_draft with that
                // section's name, while a null or unmatched sectionId falls back to pack_draft.
                val placeholder = name
                    ?.let { n -> stringResource(R.string.pack_section_draft, n) }
                    ?: stringResource(R.string.pack_draft)
                // The section id is captured here so that a submit files the raw text under the
                // draft's own section, or under null.
                val onSubmit = remember(actions, sectionId) {
                    { raw: String -> actions.onSubmitItem(sectionId, raw) }
                }
                // animateItem is an extension on LazyItemScope, so it needs the scope as receiver;
                // the padding is applied after it.
                val modifier = with(scope) { Modifier.animateItem() }.padding(horizontal = 22.dp)
                // Only section-bound drafts get an idle callback, because onIdleDraft needs a
                // non-null section id.
                val onIdleDraft = if (sectionId != null) {
                    remember(actions, sectionId) { { actions.onIdleDraft(sectionId) } }
                } else null
                val text = draftText
                // Edits are written into the shared draftText state, and its value is passed back
                // in as the field's text, so the typed text lives outside this row.
                val onDraftChange = remember { { v: String -> text.value = v } }
                // The trailing lambda receives the add callback from PackDraftRow and draws the
                // button that invokes it.
                PackDraftRow(
                    placeholder,
                    "field_pack_draft",
                    "action_pack_add",
                    onSubmit,
                    30,
                    modifier,
                    { onAdd ->
                        IconButton(onClick = onAdd) {
                            // The icon has no content description of its own.
                            Icon(Icons.Default.Add, contentDescription = null)
                        }
                    },
                    onIdleDraft,
                    text.value,
                    onDraftChange,
                )
            }
        }
    }
}
