/*
 * Draws the leading icon of a recording row: a pause glyph while the row is live, otherwise a
 * microphone, tinted with the palette ink.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

@Composable
fun SootheRecordingRowIcon(live: Boolean, palette: AppPalette) {
    // The glyph and its accessibility label both switch on live. A 28dp size with 3dp padding
    // leaves a 22dp drawn area.
    Icon(
        imageVector = if (live) LucideIcons.Pause else LucideIcons.Mic,
        contentDescription = stringResource(if (live) R.string.action_pause else R.string.copy_play),
        modifier = Modifier.size(28.dp).padding(3.dp),
        tint = palette.ink,
    )
}
