/*
 * Shows a single-line text field controlled by a shared query state: each edit replaces
 * query.value and the field reads its text back from that same state, so the caller always holds
 * the current search string.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.record.LineInput
import com.cyvador.bubbook.ui.theme.AppPalette

// Search field on a ruled line, with vertical padding only.
@Composable
internal fun FoodSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    palette: AppPalette,
) {
    run {
        // paperRule sits before padding in the chain, so the rule covers the whole field including
        // its 12.dp top and bottom space, in the palette's line colour.
        LineInput(
            value = query,
            onValueChange = onQueryChange,
            placeholder = stringResource(R.string.food_search),
            testTag = "field_food_search",
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .paperRule(palette.line)
                .padding(vertical = 12.dp),
        )
    }
}
