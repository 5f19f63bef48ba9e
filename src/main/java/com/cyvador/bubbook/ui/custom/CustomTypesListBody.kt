/*
 * Shows the custom record types as a list where each row can be opened or swiped to delete, with a
 * button to create another. CustomTypesScreen collects the types, per-type titles and baby name
 * from the view model and maps each type into a CustomTypeRowUi. It then hands those rows to the
 * stateless CustomTypesBody. A swipe-delete tap only stores the row id in pendingDelete. A confirm
 * dialog stays on screen while that id is non-null and calls deleteType only on confirm.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.SwipeRowActions
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.sketch.EmptyNote
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

@Composable
fun CustomTypesScreen(onClose: () -> Unit, onCreate: () -> Unit, onOpen: (CustomRecordTypeId) -> Unit) {
    val vm: CustomTypesViewModel = com.cyvador.bubbook.di.viewModel()
    val rows by vm.types.collectAsState()
    val titles by vm.rowTitle.collectAsState()
    val babyName by vm.babyName.collectAsState()
    // Titles are looked up by the whole type object, so a type with no entry in the map gets a
    // null title. Each icon is resolved from the stored iconKey.
    val uiRows = rows.map { rt -> CustomTypeRowUi(id = rt.id.value, name = rt.name, unit = rt.unit, icon = com.cyvador.bubbook.ui.theme.LucideIcons.byName(rt.iconKey), title = titles[rt]) }
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    // showCreate is false once rows.size reaches CUSTOM_TYPE_LIMIT, which hides the create foot
    // bar. Row ids travel as plain strings through the body and are wrapped back into
    // CustomRecordTypeId here.
    CustomTypesBody(babyName = babyName, showCreate = rows.size < CUSTOM_TYPE_LIMIT, rows = uiRows, onBack = onClose, onAdd = onCreate, onOpen = { id -> onOpen(CustomRecordTypeId(id)) }, onSwipeDelete = { id -> pendingDelete = id })
    val deleteId = pendingDelete
    if (deleteId != null) {
        // The row can be missing if the list changed while the dialog was open. In that case the
        // title falls back to an empty string, and an empty unit is passed to rowsForDeletion.
        val deleteRow = uiRows.firstOrNull { r -> r.id == deleteId }
        // Both callbacks clear pendingDelete, so the dialog closes whichever button is pressed.
        // Confirm additionally deletes the type whose id was captured in deleteId.
        com.cyvador.bubbook.ui.components.sketch.SketchConfirmDialog(title = deleteRow?.name ?: "", body = stringResource(com.cyvador.bubbook.R.string.custom_delete_type_body, CustomRecordStore.rowsForDeletion(deleteRow?.unit ?: "")), cancel = stringResource(com.cyvador.bubbook.R.string.action_cancel), confirm = stringResource(com.cyvador.bubbook.R.string.action_delete), onDismiss = { pendingDelete = null }, onConfirm = { pendingDelete = null
            vm.deleteType(CustomRecordTypeId(deleteId)) }, dismissTestTag = "delete_cancel", confirmTestTag = "delete_confirm")
    }
}

/** Full UI row for one custom type — what CustomTypesScreen maps `CustomRecordType`s into. */
data class CustomTypeRowUi(val id: String, val name: String, val unit: String, val icon: ImageVector, val title: String? = null)

/**
 * Renders only from its arguments and callbacks and reads no view model. The caller owns all
 * state, including any pending delete.
 */
@Composable
fun CustomTypesBody(babyName: String, showCreate: Boolean, rows: List<CustomTypeRowUi>, onBack: () -> Unit, onAdd: () -> Unit, onOpen: (String) -> Unit, onSwipeDelete: (String) -> Unit) {
    val p = LocalAppPalette.current
    Column(Modifier.fillMaxSize().background(p.bg).testTag("screen_custom_types")) {
        // A blank baby name, whether empty or only whitespace, is replaced by the generic
        // subtitle.
        PageBar(title = stringResource(R.string.settings_custom_records), nav = PageNav.Back, onAction = onBack, testTag = "action_back", sub = babyName.ifBlank { stringResource(R.string.settings_custom_records_sub_generic) })
        if (rows.isEmpty()) {
            // weight(1f) makes the empty note take the space between the page bar and the optional
            // foot bar.
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                EmptyNote(IllustrationKind.Box, stringResource(R.string.custom_types_empty_full))
            }
        } else {
            val listState = rememberLazyListState()
            // Collapses any revealed row when the list scrolls.
            val swipeEpoch = rememberSwipeCollapseEpoch(listState)
            LazyColumn(Modifier.weight(1f), state = listState) {
                // Keying by id keeps each row's swipe state attached to the same type when rows
                // are removed or reordered.
                items(rows, key = { it.id }) { row ->
                    val inactiveMark = if (row.id == LEGACY_CUSTOM_RECORD_TYPE_ID.value) stringResource(R.string.custom_type_inactive) else null
                    // Only the row whose id equals the legacy type's id gets the inactive label as
                    // trailing text. The delete action revealed by the swipe reports its tap
                    // through onSwipeDelete.
                    SwipeRowActions(key = row.id, trailingLabel = stringResource(R.string.action_delete), onTrailingTap = { onSwipeDelete(row.id) }, collapseEpoch = swipeEpoch) { surfaceMod, removeBg, bg, _ ->
                        // Accent wash behind the row while the delete action is revealed.
                        val washA = animateFloatAsState(if (removeBg) 1f else 0f, spring(stiffness = Spring.StiffnessMediumLow), label = "wash").value
                        // washA animates between 0 and 1, so the wash alpha runs from 0 to 0.22.
                        // At washA = 0.5 the alpha is 0.11.
                        val wash = p.accent.copy(alpha = 0.22f * washA)
                        // The wash is drawn only inside the bg rectangle that SwipeRowActions
                        // supplies, not across the whole cell.
                        Box(Modifier.fillMaxWidth().then(surfaceMod).drawBehind { drawRect(wash, topLeft = Offset(bg.left, bg.top), size = bg.size) }.testTag("custom_type_cell_${row.id}")) {
                            // While the delete action is revealed the row has no click handler, so
                            // a tap cannot open the type.
                            TypeRow(icon = row.icon, name = row.name, unit = row.unit, title = row.title, onClick = if (removeBg) null else ({ onOpen(row.id) }), trailing = inactiveMark, testTag = "custom_type_${row.id}", trailingTestTag = "menu_custom_type_${row.id}")
                        }
                    }
                }
            }
        }
        // The foot bar is hidden entirely at the limit, so the list's weight then extends to the
        // bottom of the screen.
        if (showCreate) {
            PaperFootBar {
                SketchPrimaryButton(label = stringResource(R.string.custom_type_create), onClick = onAdd, testTag = "action_custom_type_add", leadingIcon = LucideIcons.Plus)
            }
        }
    }
}
