/*
 * Draws a tappable sticker-style chip for one food, deriving its fill, rim colour, dashed or solid
 * border, label weight and markers from a FoodStatus and an optional live flag. foodStatusFill
 * gives the base fill. FoodChip works out every colour before layout, then paints the wobble
 * outline behind a padded row that holds the label, an allergy "!" and an optional suffix.
 * FoodMoreChip reuses FoodChip with the untried look.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.FitText
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * Map a chip to its fill colour, or null when the chip should be transparent
 * (untried). `danger` is drawn translucent for allergy.
 */
fun foodStatusFill(status: FoodStatus, p: AppPalette): Color? = when (status) {
    FoodStatus.Ok -> p.postGreen
    FoodStatus.Mild -> p.postYellow
    FoodStatus.Clear -> p.postPink
    // Only Allergy derives its fill by copying a palette colour with alpha 0.26; every other
    // status uses a palette colour unchanged.
    FoodStatus.Allergy -> p.danger.copy(alpha = 0.26f)
    FoodStatus.Watch -> p.surface
    // A null fill makes drawBehind skip the fill pass, so only the rim is drawn.
    FoodStatus.Untried -> null
}

/**
 * Shared drawing primitive: wobble shape + status fill/rim + dash-vs-solid
 * border + label. [testTag] is supplied by the caller.
 */
@Composable
fun FoodChip(
    text: String,
    status: FoodStatus,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    /** Live variant — overrides the status colours with the stickerLive ones. */
    live: Boolean = false,
    /** Optional small suffix text, coral unless live. */
    sub: String? = null,
) {
    val p = LocalAppPalette.current
    // The seed keeps the low 8 bits of the hash and adds 90, so it ranges 90..345. For example,
    // hash 0x1234 gives 0x34 = 52 and seed 142. Keying remember on text gives the same label the
    // same outline across recompositions.
    val shape = remember(text) { WobbleShape(cornerRadius = 12.dp, seed = (text.hashCode() and 0xff) + 90) }
    // Live overrides every status fill, including the null fill of Untried.
    val fill = when {
        live -> p.stickerLive
        else -> foodStatusFill(status, p)
    }
    // Live is checked first, so a live Allergy chip gets the live rim rather than danger.
    val rim = when {
        live -> p.stickerLiveRim
        status == FoodStatus.Allergy -> p.danger
        status == FoodStatus.Watch -> p.coral
        status == FoodStatus.Untried -> p.ink3
        else -> p.ink
    }
    // Only non-live Untried and Watch chips get a dashed border; all others are solid.
    val dash = !live && (status == FoodStatus.Untried || status == FoodStatus.Watch)
    val labelColor = when {
        live -> p.onStickerLive
        status == FoodStatus.Untried -> p.ink3
        else -> p.ink
    }
    // The outer Box takes the caller's modifier, the click handling and the test tag. The inner
    // Row does the drawing.
    Box(
        modifier = modifier
            .appClickable(pressScale = 0.94f, onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // drawBehind comes before padding, so the outline spans the label plus 13dp on each side
        // and 6dp above and below.
        Row(
            modifier = Modifier
                .drawBehind {
                    val outline = shape.createOutline(size, layoutDirection, this)
                    // The cast requires the shape to return a generic path outline; any other
                    // Outline subtype throws ClassCastException.
                    val path = (outline as Outline.Generic).path
                    fill?.let { drawPath(path, it) }
                    // The rim is stroked after the fill so it lies on top. The dash pattern is 4dp
                    // on and 3dp off.
                    drawPath(
                        path,
                        rim,
                        style = Stroke(
                            width = 1.4.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = if (dash) PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())) else null,
                        ),
                    )
                }
                .padding(horizontal = 13.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label gets a 15sp size with an 11sp floor, and uses medium weight for live or
            // allergy chips.
            FitText(
                text = text,
                color = labelColor,
                fontSize = 15.sp,
                minFontSize = 11.sp,
                lineHeight = 15.sp,
                fontWeight = if (live || status == FoodStatus.Allergy) FontWeight.Medium else FontWeight.Normal,
            )
            // The "!" shows for Allergy whether or not the chip is live. Only its colour changes.
            if (status == FoodStatus.Allergy) {
                Text(
                    text = "!",
                    style = scrapNumStyle(15.sp, if (live) p.onStickerLive else p.danger),
                )
            }
            // Any non-null suffix, even an empty one, adds a Text and its 4dp spacing gap.
            sub?.let {
                Text(text = it, color = if (live) p.stickerLiveSub else p.coral, fontSize = 11.5.sp)
            }
        }
    }
}

/** Dashed chip with a trailing "›", drawn as an untried chip. */
@Composable
fun FoodMoreChip(text: String, onClick: () -> Unit, testTag: String) {
    // The " ›" becomes part of the text, so it also feeds the wobble seed.
    FoodChip(text = "$text ›", status = FoodStatus.Untried, onClick = onClick, testTag = testTag)
}
