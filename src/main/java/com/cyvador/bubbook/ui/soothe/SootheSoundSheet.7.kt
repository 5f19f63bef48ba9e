/*
 * Lays out one 44dp-tall row from its parameters, the ambient LocalAppPalette and string
 * resources, holding no state of its own. A glyph and a title that fills the leftover width come
 * first. A badge is added only for non-members, and the row ends with a tappable add action that
 * reports taps through the caller's onAction.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Single-line "soothe now" row: a glyph, the title, a membership badge for
// non-members, and a clickable add-layer action.
@Composable
private fun SootheNowSingleLine(
    glyph: String,
    title: String,
    isMember: Boolean,
    onAction: () -> Unit,
) {
    // Read once so that the title, card fill, outline and action label all share one palette.
    val palette = LocalAppPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SootheNowGlyph(glyph)
        Spacer(Modifier.size(8.dp))
        // Weight 1f gives the title whatever width the glyph, badge and action leave, so a long
        // title is cut to one line with an ellipsis instead of pushing the action off the row.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .testTag("text_soothe_now_title"),
            color = palette.ink,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // For non-members the badge sits between the title and the action, which narrows the title
        // by the badge's width; members see no badge.
        if (!isMember) {
            Stamp(
                text = stringResource(R.string.membership_badge),
                modifier = Modifier
                    .padding(start = 6.dp, end = 2.dp)
                    .testTag("stamp_soothe_layer_member")
            )
        }
        // The Box is the tap target. Its 44dp minimum height keeps the touch area as tall as the
        // row even though the drawn pill is smaller, and merged semantics with the Button role
        // expose it as a single button.
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .appClickable(onClick = onAction)
                .semantics(mergeDescendants = true) { role = Role.Button }
                .testTag("action_soothe_layer")
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // Padding comes after sketchCard, so it sits inside the drawn card around the
            // single-line label.
            Text(
                text = stringResource(R.string.soothe_layer_add),
                modifier = Modifier
                    .sketchCard(
                        fill = palette.surface,
                        outline = palette.accent,
                        radiusDp = 13.dp,
                        alpha = 133,
                        strokeDp = 1.3.dp
                    )
                    .padding(horizontal = 11.dp, vertical = 5.dp),
                color = palette.accent,
                fontSize = 13.5.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}
