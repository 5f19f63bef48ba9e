/*
 * Renders one clock digit, with the caller choosing whether it is highlighted and what a tap does.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

// Draws a single clock digit as a tappable box with an optional tape strip behind the number.
@Composable
private fun ClockDigit(
    text: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    val palette = LocalAppPalette.current
    // Click handling and the test tag sit on the outer box, so taps on the tape or the padding
    // also count.
    Box(
        modifier = Modifier
            .appClickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        if (highlighted) {
            // matchParentSize makes the tape span the box, and the 8 dp top and 6 dp bottom insets
            // keep it as a band behind the digit.
            Tape(
                color = tapeColor(TapeTone.Mustard),
                modifier = Modifier
                    .matchParentSize()
                    .padding(top = 8.dp, bottom = 6.dp),
            )
        }
        // The 8 dp horizontal padding widens the box and so the tape; unhighlighted digits use the
        // palette's ink3 instead of ink.
        Text(
            text = text,
            style = scrapNumStyle(
                size = 46.sp,
                color = if (highlighted) palette.ink else palette.ink3,
            ).copy(fontFeatureSettings = appNumFontFeatures),
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}
