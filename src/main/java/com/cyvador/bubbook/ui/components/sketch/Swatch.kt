/*
 * Swatch draws a selectable colour chip: a wobbly filled circle with an ink outline, an optional
 * one-line label underneath, and a coral hand-drawn ring while selected. All shape drawing happens
 * in one drawBehind block, so the ring animation redraws without rebuilding the layout. The ring
 * is drawn in a square larger than the swatch, so the canvas is shifted before drawing and shifted
 * back afterwards.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * A colour swatch: a [WobbleShape] fill in [color] with an ink outline; when
 * [checked], a hand-drawn ring is drawn around it, animated by
 * [rememberDrawProgress] with separate presets for selecting and deselecting.
 */
@Composable
fun Swatch(
    color: Color,
    checked: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    size: Dp = 30.dp,
) {
    val p = LocalAppPalette.current
    // Keyed on size, so a new WobbleShape is built only when size changes; every swatch uses the
    // same constant seed.
    val shape = remember(size) { WobbleShape(cornerRadius = size / 2, seed = 100) }
    // Remembered with no key; sync below resizes it to the current ring extent on every draw that
    // shows the ring.
    val shape2 = remember { StrokePathCache { handRingPath(it) } }
    // progress.value is read only inside drawBehind, so each animation frame re-runs the draw
    // block without recomposing the Column.
    val progress = rememberDrawProgress(
        on = checked,
        onSpec = AppMotion.circleOn(),
        offSpec = AppMotion.circleOff(),
        true,
    )

    // The 44dp minimum keeps the whole column, label included, clickable even though the default
    // swatch is only 30dp.
    Column(
        modifier = modifier
            .widthIn(min = 44.dp)
            .heightIn(min = 44.dp)
            .appClickable(onClick = onClick)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
    ) {
        Box(
            Modifier
                .size(size)
                .drawBehind {
                    // fill then 1.4dp ink ring
                    val outline = shape.createOutline(this.size, layoutDirection, this)
                    // The cast relies on the WobbleShape outline being Outline.Generic; any other
                    // outline type would throw a ClassCastException here.
                    val fillPath = (outline as androidx.compose.ui.graphics.Outline.Generic).path
                    drawPath(fillPath, color)
                    drawPath(
                        fillPath,
                        p.ink,
                        style = Stroke(1.4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )

                    // hand-drawn ring, only while progress is above zero
                    val t = progress.value
                    if (t > 0f) {
                        // For the default 30dp swatch the ring square is 30 + 2·7 = 44dp, which
                        // matches the column's minimum size.
                        val pad = 7.dp.toPx()
                        val extent = this.size.width + pad * 2f
                        shape2.sync(Size(extent, extent))
                        // Shifting by -pad puts the ring square's origin 7dp up and left, so it is
                        // centred on the swatch and spills past the Box bounds.
                        val tr = drawContext.transform
                        tr.translate(-pad, -pad)
                        // While selecting, the ring grows with progress at full alpha;
                        // while deselecting, it stays fully drawn and fades out.
                        val tr01 = if (checked) t else 1f
                        try {
                            drawCachedStroke(
                                cache = shape2,
                                progress = tr01,
                                color = p.coral,
                                stroke = Stroke(
                                    width = 2.dp.toPx(),
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                ),
                                alpha = if (checked) 1f else t,
                            )
                        } finally {
                            // restore the translation even if the draw throws
                            tr.translate(pad, pad)
                        }
                    }
                },
        )

        // When checked, the label switches from ink2 to ink and from Normal to Medium weight.
        if (label != null) {
            Text(
                text = label,
                color = if (checked) p.ink else p.ink2,
                fontSize = 12.sp,
                lineHeight = 12.sp,
                fontWeight = if (checked) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
