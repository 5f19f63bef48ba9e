/*
 * Shows the localized pick-a-baby prompt in palette.ink3, taking only the palette and holding no
 * state.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppPalette

/** 还没选中宝宝时的提示。 */
@Composable
internal fun ChecklistPickBabyText(palette: AppPalette) {
    // The padding covers start, top and end only, so any space below comes from the caller.
    Text(
        stringResource(R.string.common_pick_baby_first),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
        color = palette.ink3,
    )
}
