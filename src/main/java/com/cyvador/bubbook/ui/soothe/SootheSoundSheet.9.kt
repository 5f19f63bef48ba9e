/*
 * Private building blocks for a sound sheet: a close button drawing a two-stroke X, a modifier
 * that paints a wobbly dashed slot, a 20dp track glyph that shows a mic for recording tracks, and
 * a volume snapper. The composables take their colors from LocalAppPalette.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.data.datastore.isSootheRecordingTrack
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.components.sketch.strokeIcon
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * The X is two crossing diagonals, (18,6) to (6,18) and (6,6) to (18,18); it is built once and
 * shared by every close button.
 */
private val SootheGlyphX: ImageVector = strokeIcon(
    "lucide_x",
    24f,
    24f,
    2f,
    "M18 6 6 18",
    "M6 6l12 12",
)

// Fills the wobbly slot shape and traces it with a dashed outline.
@Composable
private fun Modifier.sootheDashedSlot(
    strokeColor: Color,
    fillColor: Color,
): Modifier {
    // Remembered without keys, so one shape instance serves every draw of this slot.
    val shape = remember { WobbleShape(8.dp, seed = 134) }
    // The lambda is rebuilt only when a color changes, so drawBehind keeps the same lambda across
    // other recompositions.
    val draw: DrawScope.() -> Unit = remember(fillColor, strokeColor) {
        {
            // The outline is rebuilt on each draw from the current size, so the slot follows
            // resizes.
            val outline = shape.createOutline(size, layoutDirection, this)
            // The cast requires WobbleShape to return a Generic outline; any other Outline kind
            // throws ClassCastException.
            val path = (outline as Outline.Generic).path
            // Fill goes first so the dashed stroke lies on top of it.
            drawPath(path, fillColor)
            drawPath(
                path = path,
                color = strokeColor,
                style = Stroke(
                    width = 1.4.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                ),
            )
        }
    }
    return drawBehind(draw)
}

/**
 * A 44dp touch area around a 16dp icon; clearAndSetSemantics replaces the children's semantics, so
 * accessibility sees one button labeled contentDesc.
 */
@Composable
private fun SootheCloseButton(
    contentDesc: String,
    testTag: String,
    onClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    Box(
        modifier = Modifier
            .size(44.dp)
            .appClickable(onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = contentDesc
                role = Role.Button
                this.testTag = testTag
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = SootheGlyphX,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = palette.ink2,
        )
    }
}

@Composable
private fun SootheNowGlyph(trackId: String) {
    val palette = LocalAppPalette.current
    // One Float drives both the 20dp box and the glyph size.
    val size = 20f
    Box(
        modifier = Modifier.size(size.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (isSootheRecordingTrack(trackId)) {
            Icon(
                imageVector = LucideIcons.mic,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = palette.ink,
            )
        } else {
            SootheTrackGlyph(trackId = trackId, size = size.dp)
        }
    }
}

// Snaps the volume to 5% steps, kept within 10%..100%.
private fun quantizeSootheVolume(raw: Float): Float {
    // Example: 0.37 / 0.05 = 7.4, rounds to 7, giving 0.35; 0.02 rounds to 0 and is then raised to
    // 0.10.
    val snapped = (raw / 0.05f).roundToInt() * 0.05f
    // Clamping after snapping keeps 0.10 and 1.0 as the ends of the step range.
    return snapped.coerceIn(0.10f, 1f)
}
