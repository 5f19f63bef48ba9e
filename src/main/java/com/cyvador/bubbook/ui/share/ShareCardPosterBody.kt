/*
 * Draws the fixed 324×432 dp share poster and hands its inner area to the content composable for
 * the payload's kind. The frame is built in layers: an offset drop shadow, a clip, the background
 * and a border, and then, inside the box, a dashed inner frame, a strip of tape and the content
 * column, drawn in that order so each sits over the last. In export mode the shadow, rounded
 * corners and border are left out, so the image is a plain rectangle, and caption and photo taps
 * are left to the content composables to turn off.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun ShareCardPoster(
    payload: ShareCardPayload,
    state: ShareCardState,
    exportMode: Boolean,
    modifier: Modifier = Modifier,
    onTapCaption: () -> Unit = {},
    onTapPhoto: () -> Unit = {},
) {
    val palette = LocalAppPalette.current
    // The `when` is used as a value, so it must cover every ShareCardKind; a new kind needs a tone
    // here and a branch in the content dispatch below. Today and Growth both use Sage.
    val tone = when (payload.kind) {
        ShareCardKind.Today -> TapeTone.Sage
        ShareCardKind.Week -> TapeTone.Mustard
        ShareCardKind.Month -> TapeTone.Indigo
        ShareCardKind.Growth -> TapeTone.Sage
    }
    val shape = if (exportMode) RectangleShape else RoundedCornerShape(12.dp)
    // The shadow is darker at night (black at 0.32 alpha) and a light tint of the palette's hard
    // shadow by day (0.12 alpha).
    val shadowColor = if (palette.night) Color.Black.copy(alpha = 0.32f) else palette.hardShadow.copy(alpha = 0.12f)
    val borderColor = palette.ink.copy(alpha = if (palette.night) 0.24f else 0.28f)
    Box(
        modifier = modifier
            .size(324.dp, 432.dp)
            .testTag("share_card_poster")
            .then(
                if (exportMode) {
                    Modifier
                } else {
                    // The shadow is drawn before `clip` in the modifier chain, so it is not
                    // clipped and can show 2 dp right and 3 dp below the card; moving it after
                    // `clip` would cut it off.
                    Modifier.drawBehind {
                        val corner = 12.dp.toPx()
                        val offsetX = 2.dp.toPx()
                        val offsetY = 3.dp.toPx()
                        drawRoundRect(
                            color = shadowColor,
                            topLeft = Offset(offsetX, offsetY),
                            size = size,
                            cornerRadius = CornerRadius(corner, corner),
                        )
                    }
                }
            )
            .clip(shape)
            .background(palette.bg)
            .then(
                if (exportMode) {
                    Modifier
                } else {
                    // The border repeats the 12 dp rounded shape used by the clip, so its outline
                    // follows the clipped corners.
                    Modifier.border(1.4.dp, borderColor, RoundedCornerShape(12.dp))
                }
            )
    ) {
        // Dashed inner frame
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(7.dp)
                .drawBehind {
                    // The frame is inset 7 dp from the poster edge with an 8 dp radius, so it sits
                    // inside the 12 dp outer corner; it is stroked as 4 dp dashes with 3 dp gaps.
                    val radius = 8.dp.toPx()
                    drawRoundRect(
                        color = palette.ink3.copy(alpha = 0.38f),
                        cornerRadius = CornerRadius(radius, radius),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                                0f,
                            ),
                        ),
                    )
                }
        )
        // The tape is centred on the top edge, raised 3 dp and slightly tilted, and it is drawn
        // after the dashed frame so it covers it.
        Tape(
            tapeColor(tone),
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-3).dp)
                .size(82.dp, 17.dp)
                .rotate(-1.6f)
        )
        // A top padding of 17 dp clears the tape: 17 dp tall minus the 3 dp lift puts its bottom
        // at 14 dp, which leaves a 3 dp gap above the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, top = 17.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only Today and Growth get `onTapPhoto`, so photo taps can only come from those two
            // layouts.
            when (payload.kind) {
                ShareCardKind.Today -> TodayPosterContent(payload, state, exportMode, onTapCaption, onTapPhoto)
                ShareCardKind.Week -> WeekPosterContent(payload, state, exportMode, onTapCaption)
                ShareCardKind.Month -> MonthPosterContent(payload, state, exportMode, onTapCaption)
                ShareCardKind.Growth -> GrowthPosterContent(payload, state, exportMode, onTapCaption, onTapPhoto)
            }
        }
    }
}
