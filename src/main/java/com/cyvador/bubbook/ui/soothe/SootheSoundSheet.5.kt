/*
 * Renders one tappable chip for a soothe mix preset. The chip shows a glyph for the primary track,
 * the primary track's localized title, and a "+" line naming the secondary track. The `selected`
 * flag sets the fill, the outline colour, the outline width and a trailing accent dot, and is
 * exposed to accessibility as a selected button. The caller owns selection and reacts through
 * `onClick`, so the chip keeps no state of its own.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.data.datastore.SootheMixPreset
import com.cyvador.bubbook.data.datastore.sootheTrackDisplayNameRes
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Selectable chip showing a soothe mix preset's primary and secondary tracks.
@Composable
private fun SootheMixPresetTag(
    preset: SootheMixPreset,
    selected: Boolean,
    seed: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // Both titles are resolved from the track ids through `sootheTrackDisplayNameRes`, so they
    // follow the current locale.
    val primaryTitle = stringResource(sootheTrackDisplayNameRes(preset.primaryTrackId))
    val secondaryTitle = stringResource(sootheTrackDisplayNameRes(preset.secondaryTrackId))
    // Selected chips get a heavier outline, 1.8dp against 1.3dp, on top of the accent fill and
    // outline colours passed to `sketchCard`.
    val borderWidth = if (selected) 1.8.dp else 1.3.dp
    // Padding comes last in the modifier chain, so the 10/7/8/7dp inset lies inside the sketched
    // card and inside the click area rather than around them. The test tag embeds `preset.id` so
    // each chip can be found on its own.
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .appClickable(onClick = onClick)
            .sketchCard(
                fillColor = if (selected) palette.accentSoft else palette.surface,
                outlineColor = if (selected) palette.accent else palette.ink3,
                cornerRadius = 10.dp,
                seed = seed,
                width = borderWidth,
            )
            .semantics(mergeDescendants = true) {
                // `mergeDescendants` folds both title texts into this one node, so a screen reader
                // reads the chip as a single button with its selected state.
                this.selected = selected
                this.role = Role.Button
            }
            .testTag("chip_soothe_mix_${preset.id}")
            .padding(start = 10.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 22dp box gives the glyph the same width in every chip, so the title columns
        // line up.
        Box(
            modifier = Modifier.size(22.dp),
            contentAlignment = Alignment.Center,
        ) {
            SootheTrackGlyph(trackId = preset.primaryTrackId, size = 22.dp)
        }
        // `weight(1f)` gives the titles whatever width is left, and each title ellipsizes on a
        // single line instead of pushing the dot out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = primaryTitle,
                color = palette.ink,
                fontSize = 14.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "+ $secondaryTitle",
                color = palette.ink2,
                fontSize = 12.5.sp,
                lineHeight = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The dot is added only when selected. `spacedBy` puts gaps only between children that are
        // present, so an unselected chip's text column gains 15dp (7dp dot plus 8dp gap).
        if (selected) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(palette.accent, CircleShape),
            )
        }
    }
}
