/*
 * Draws one entry of the custom types list as a palette-colored face inside a swipe-reveal
 * container. The row id is passed to both the edit and delete callbacks and also builds every test
 * tag.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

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
        icon = LucideIcons.Trash2,
        label = stringResource(R.string.swipe_delete),
        testTag = "action_custom_type_swipe_${row.id}",
        onRevealedTap = { onDelete(row.id) },
        onOpen = { onEdit(row.id) },
        modifier = Modifier.testTag("row_custom_type_${row.id}"),
        startRevealed = false,
        closeSignal = closeSignal,
    ) {
        // The tags carry the id, so a row with id "a1" gets "row_custom_type_a1" on its container
        // and "row_custom_type_face_a1" on its face.
        PaperRow(
            name = row.name,
            testTag = "row_custom_type_face_${row.id}",
            modifier = Modifier
                .background(p.bg)
                .padding(horizontal = 20.dp),
            subtitle = row.subtitle,
            tile = { CustomTypeTile(row) },
        )
    }
}
