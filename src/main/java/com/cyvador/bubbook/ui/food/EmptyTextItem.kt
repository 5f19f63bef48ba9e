/*
 * Renders a fixed localized message as one full-width lazy list row, coloured from the palette it
 * is given.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppPalette

// Empty-list message in the secondary ink colour.
internal class EmptyTextItem(
    private val p: AppPalette,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Padding precedes fillMaxWidth, so 40.dp is added above and below while the text still
        // takes the row's full width.
        Text(
            stringResource(R.string.food_empty),
            color = p.ink2,
            fontSize = 15.sp,
            modifier = Modifier
                .padding(vertical = 40.dp)
                .fillMaxWidth(),
        )
    }
}
