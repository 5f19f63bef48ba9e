/*
 * Renders the note line of an opened-formula row inside a column. The text parts are joined with "
 * · " into one Text, limited to two lines with an ellipsis and coloured by the item's state.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.ui.theme.AppPalette

@Composable
internal fun ColumnScope.FormulaOpenedRowContent(
    parts: List<String>,
    expired: Boolean,
    p: AppPalette,
    empty: Boolean,
    item: HouseholdSupplyItemEntity,
) {
    Text(
        text = parts.joinToString(" · "),
        color =
            when {
                // Expired is checked before empty, so an item that is both expired and empty shows
                // in the danger colour rather than the muted one.
                expired -> p.danger
                empty -> p.ink3
                else -> p.ink2
            },
        fontSize = 13.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.testTag("note_formula_opened_${item.id}"),
    )
}
