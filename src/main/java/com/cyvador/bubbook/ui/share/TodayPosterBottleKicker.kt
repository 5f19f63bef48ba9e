/*
 * Draws a small bottle icon next to a one-line label that shows the summary's bottle count, both
 * placed inside an enclosing row.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.stats.StatsSummary
import com.cyvador.bubbook.ui.theme.AppPalette

@Composable
internal fun RowScope.Kicker(summary: StatsSummary, p: AppPalette) {
    Illustration(IllustrationKind.Bottle, 12.dp)
    // maxLines = 1 keeps a long translated label to a single line, so it truncates rather than
    // making the row taller.
    Text(
        stringResource(R.string.share_today_bottle_kicker, summary.bottleCount),
        color = p.ink2, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1,
    )
}
