/*
 * Renders a centered, full-width empty-state message in palette.ink3 at 14.sp. It holds no state,
 * and the caller chooses when to show it.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppPalette

/** 还没有任何例行事项时的空状态文案。 */
@Composable
internal fun ChecklistNoRoutinesText(palette: AppPalette) {
    // fillMaxWidth comes before padding, so the padding sits inside the full width and
    // TextAlign.Center centers the text within it. The top gap is 36.dp while the other sides are
    // 16.dp.
    Text(
        stringResource(R.string.copy_no_routines_yet_nvitamin_d_tummy_time_sm),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 36.dp, end = 16.dp, bottom = 16.dp),
        color = palette.ink3,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}
