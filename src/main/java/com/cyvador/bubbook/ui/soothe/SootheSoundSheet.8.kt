/*
 * Lays out two private rows for the soothe sound sheet, both colored from the app palette read
 * through a composition local. One row shows a sound's glyph and title beside its volume slider
 * and forwards slider changes to the caller. The other shows a dashed mix slot with a hint and a
 * cancel button. Neither row keeps state of its own; values and callbacks come from the caller.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Row with the glyph and title on the left, the volume slider on the right,
// followed by the extra content.
@Composable
private fun SootheNowVolumeLine(
    glyph: String,
    title: String,
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    sliderLabel: String,
    extras: @Composable () -> Unit
) {
    val palette = LocalAppPalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In a Row, unweighted children such as extras are measured first, and the leftover width
        // is split 36 to 64 between the title group and the slider; for example, 200 dp left gives
        // 72 dp and 128 dp.
        Row(
            modifier = Modifier.weight(0.36f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SootheNowGlyph(glyph)
            Spacer(Modifier.size(6.dp))
            Text(
                title,
                color = palette.ink,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The value text is the title formatted into a string resource, so it names the sound
        // rather than a number taken from volume.
        SootheVolumeSlider(
            value = volume,
            onValueChange = onVolumeChange,
            modifier = Modifier.weight(0.64f),
            label = sliderLabel,
            valueText = stringResource(R.string.soothe_volume_named, title)
        )
        extras()
    }
}

// Row with the dashed mix slot and a button that cancels it.
@Composable
private fun SootheSlotLine(onCancel: () -> Unit) {
    val palette = LocalAppPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the slot all the width the close button leaves. Because the dashed slot
        // comes before the padding, it spans the full 34 dp box while the hint is inset by 10 dp.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(34.dp)
                .sootheDashedSlot(palette.accent, palette.bg)
                .testTag("slot_soothe_mix")
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                stringResource(R.string.soothe_slot_hint),
                color = palette.ink2,
                fontSize = 13.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Passes the label, the test tag and onCancel through unchanged, so a tap runs the
        // caller's cancel callback.
        SootheCloseButton(
            stringResource(R.string.soothe_slot_cancel),
            "action_soothe_slot_cancel",
            onCancel
        )
    }
}
