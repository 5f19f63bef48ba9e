/*
 * Shows the inventory reference string as a muted note inside a lazy list item, with a test tag.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppPalette

@Composable
internal fun LazyItemScope.InventoryReferenceNote(
    p: AppPalette,
) {
    // There are 20 dp of padding on each side and 12 dp below, but none on top, so the gap above
    // comes from whatever is drawn before it in the list.
    Text(
        stringResource(id = R.string.inventory_reference),
        modifier =
            Modifier
                .padding(start = 20.dp, end = 20.dp, bottom = 12.dp)
                .testTag("text_inventory_reference_note"),
        color = p.ink2,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}
