/*
 * Draws a tinted hint bar for the sketch screens, plus small controls for its trailing slot.
 * HintBar picks a background from the app palette by tone. It lays out an optional icon, text of
 * up to two lines and the trailing slot in one row. When progress is given, it switches to a card
 * shape and adds HintProgress below the row. HintProgress strokes a wobbly track and fills it in
 * mustard in proportion to progress. HintAction and HintClose are tappable boxes, at least 44dp
 * tall, each tagged for tests.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** Background tint of a [HintBar]. */
enum class HintTone { Blush, Mustard, Sage }

/**
 * Inline hint bar: a pill with an optional [leadingIcon] and optional tap handling, or, when
 * [progress] is set, a rounded card with a progress strip below the text ([progress] is clamped
 * to 0f..1f). Trailing actions go in the [RowScope] slot, e.g. [HintAction] and [HintClose].
 */
@Composable
fun HintBar(
    text: String,
    testTag: String,
    modifier: Modifier = Modifier,
    tone: HintTone = HintTone.Blush,
    leadingIcon: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    progress: Float? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val p = LocalAppPalette.current
    val bg = when (tone) {
        // Only Blush depends on night mode (0.35 vs 0.32 alpha); Mustard and Sage always use 0.26.
        HintTone.Blush -> p.blush.copy(alpha = if (p.night) 0.35f else 0.32f)
        HintTone.Mustard -> p.mustard.copy(alpha = 0.26f)
        HintTone.Sage -> p.sage.copy(alpha = 0.26f)
    }
    // Pill shape normally; a rounded card when the bar carries a progress strip.
    val container = if (progress != null) RoundedCornerShape(18.dp) else RoundedCornerShape(50)
    // Modifier order matters: the clickable comes before background and padding, so taps land
    // anywhere on the tinted shape including its padding. The 8dp bottom padding is only added
    // when a progress strip sits at the bottom.
    Column(
        modifier = modifier
            .heightIn(min = 44.dp)
            .then(if (onClick != null) Modifier.appClickable(onClick = onClick) else Modifier)
            .testTag(testTag)
            .background(bg, container)
            .padding(horizontal = 14.dp)
            .padding(bottom = if (progress != null) 8.dp else 0.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null icon adds nothing to the row, and spacedBy only inserts gaps between children
            // that exist.
            leadingIcon?.invoke()
            // weight(1f) gives the text whatever width the icon and trailing items leave, so those
            // keep their natural size and long text ellipsizes after two lines.
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
                color = p.ink,
                fontSize = 14.5.sp,
                lineHeight = 19.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            trailing()
        }
        if (progress != null) {
            // Out-of-range values are pinned, e.g. 1.3 becomes 1f and -0.2 becomes 0f, so the fill
            // never overflows or inverts.
            HintProgress(progress.coerceIn(0f, 1f))
        }
    }
}

@Composable
private fun HintProgress(progress: Float) {
    val p = LocalAppPalette.current
    // Remembered so the same track shape instance is reused across recompositions.
    val track = remember { WobbleShape(5.dp, seed = 71) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .drawBehind {
                // The cast requires the shape to produce Outline.Generic; any other outline kind
                // would throw ClassCastException.
                val o = track.createOutline(size, layoutDirection, this) as Outline.Generic
                drawPath(
                    path = o.path,
                    color = p.ink.copy(alpha = .75f),
                    style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
                // At zero progress only the track outline is drawn.
                if (progress <= 0f) return@drawBehind
                // Mustard fill inset by 2dp, with its own wobble seed so it differs from the track outline.
                val inset = 2.dp.toPx()
                // Example at density 2: a 200px-wide, 20px-tall strip gives a 4px inset, so
                // progress 0.5 yields fillW = (200 - 8) * 0.5 = 96px and fillH = 12px.
                val fillW = (size.width - inset * 2) * progress
                val fillH = size.height - inset * 2
                // Skips the fill when the strip is too small to leave room inside the insets.
                if (fillW > 0f && fillH > 0f) {
                    // Built on every draw because its size depends on progress and the measured
                    // strip.
                    val fill = WobbleShape(3.dp, seed = 72)
                        .createOutline(Size(fillW, fillH), layoutDirection, this) as Outline.Generic
                    // Shifts the fill so it starts inside the track by the inset on the left and
                    // top.
                    translate(inset, inset) {
                        drawPath(fill.path, color = p.mustard.copy(alpha = .8f))
                    }
                }
            },
    )
}

@Composable
fun HintAction(
    text: String,
    onClick: () -> Unit,
    testTag: String,
    emphasized: Boolean = false,
) {
    val p = LocalAppPalette.current
    // Padding comes after the clickable, so the 4dp sides are part of the tap area.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .appClickable(onClick = onClick)
            .testTag(testTag)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Emphasis switches both the colour (accent instead of ink2) and the weight. The line
        // height equals the font size to keep the single line compact.
        Text(
            text = text,
            color = if (emphasized) p.accent else p.ink2,
            fontSize = 13.5.sp,
            fontWeight = if (emphasized) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 13.5.sp,
            maxLines = 1,
        )
    }
}

@Composable
fun HintClose(
    onClick: () -> Unit,
    contentDescription: String,
    testTag: String,
) {
    // A fixed 44dp square tap target with the 18dp icon centred in it.
    Box(
        modifier = Modifier
            .size(44.dp)
            .appClickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = CloseIcon,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = LocalAppPalette.current.ink2,
        )
    }
}

/**
 * Created once at file level. The path draws two crossing diagonals in a 24 by 24 viewport.
 */
private val CloseIcon = strokeIcon("hint_close", 24f, 24f, 1.8f, "M6 6 L18 18 M18 6 L6 18")
