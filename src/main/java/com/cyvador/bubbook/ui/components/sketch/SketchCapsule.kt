/*
 * Draws two hand-drawn, bordered UI pieces for the sketch style: a single text capsule with three
 * tones, and a 2–3 option segmented selector. Both read colours from LocalAppPalette and outline
 * themselves with WobbleShape paths painted in drawBehind. Taps go through appClickable, and
 * labels are sized by FitText. The semi-transparent coral wash defined here is shared by the
 * picked capsule and the selected segment pill.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * Coral at reduced alpha: 0.22 in night mode and 0.16 otherwise, so the wash stays visible on a
 * dark page.
 */
fun AppPalette.coralWash(): Color =
    coral.copy(alpha = if (night) 0.22f else 0.16f)

/** 书页自有边框胶囊 —— tone 三态: Warm 已选暖 / Picked 选中珊瑚 / Dashed 待选虚线。 */
@Composable
internal fun SketchCapsule(
    text: String,
    tone: CapsuleTone,
    testTag: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    seed: Int = 0,
) {
    // Fill, stroke and text colours all come from this palette, so a theme change recolours the
    // capsule on recomposition.
    val c = LocalAppPalette.current
    // 手绘圆角形状,随 seed 变化
    val shape = remember(seed) { WobbleShape(cornerRadius = 14.dp, seed = seed + 140) }
    // 三态各自的底色、描边色、字色
    val (fillColor, strokeColor, ink) = when (tone) {
        // Picked uses the coral wash as fill and full coral as the outline.
        CapsuleTone.Picked -> Triple<Color?, Color, Color>(c.coralWash(), c.coral, c.ink)
        CapsuleTone.Warm ->
            Triple<Color?, Color, Color>(
                c.mustard.copy(alpha = if (c.night) 0.30f else 0.38f),
                c.ink,
                c.ink,
            )
        // Dashed has a null fill, so only its outline is painted. The Color? type parameter lets
        // all three branches share one Triple type.
        CapsuleTone.Dashed -> Triple<Color?, Color, Color>(null, c.ink3, c.ink2)
    }
    // Only clickable capsules get the 44dp minimum height and the press scale. Otherwise base is
    // the empty Modifier and the capsule sizes to its content.
    val base = onClick?.let { handler ->
        Modifier
            .heightIn(min = 44.dp) // 44dp 最小触控
            .appClickable(pressScale = 0.94f, onClick = handler)
    } ?: Modifier
    // The outer box carries the touch target, semantics and test tag. The drawn capsule is the
    // inner box, centred inside it.
    Box(
        modifier = modifier
            .then(base)
            // 可点击时补按钮语义
            .semantics { if (onClick != null) role = Role.Button }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // The outline is drawn on this inner box, so with a 44dp outer height the visible capsule
        // is only text plus 5dp top and bottom. widthIn keeps a one-character capsule at least
        // 44dp wide.
        Box(
            modifier = Modifier
                .widthIn(min = 44.dp)
                .drawBehind {
                    // Padding comes after drawBehind, so size here includes the 12dp/5dp padding.
                    // The cast requires createOutline to return Outline.Generic.
                    val p = (shape.createOutline(size, layoutDirection, this) as Outline.Generic).path
                    fillColor?.let { drawPath(p, it) }
                    drawPath(
                        p,
                        strokeColor,
                        style = Stroke(
                            1.4.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = if (tone == CapsuleTone.Dashed) {
                                // The dash pattern is 4dp drawn then 3dp gap, converted to pixels
                                // at draw time.
                                PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
                            } else {
                                null
                            },
                        ),
                    )
                }
                .padding(horizontal = 12.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Dashed labels use normal weight; Warm and Picked use medium.
            FitText(
                text,
                ink,
                15.sp,
                minFontSize = 11.sp,
                fontWeight = if (tone == CapsuleTone.Dashed) FontWeight.Normal else FontWeight.Medium,
            )
        }
    }
}

/**
 * 自绘分段选择器(2–3 段): 卡片底 + 选中段珊瑚底片。
 */
@Composable
internal fun SketchSegment(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    testTagPrefix: String,
    modifier: Modifier = Modifier,
) {
    // One option, or four or more, throws IllegalArgumentException during composition.
    require(options.size in 2..3) { "分段只支持 2–3 段: ${options.size}" }
    // With three options, selected = 3 throws here instead of leaving no pill drawn.
    require(selected in options.indices) { "分段选中下标越界: $selected" }
    val c = LocalAppPalette.current
    // The card seed is fixed at 171 and the remember has no keys, so the card shape never changes.
    val cardShape = remember { WobbleShape(cornerRadius = 16.dp, seed = 171) }
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .drawBehind {
                // The 5dp vertical inset means a 44dp-tall row shows a 34dp card. The full height
                // stays tappable.
                inset(horizontal = 0f, vertical = 5.dp.toPx()) {
                    val p = (cardShape.createOutline(size, layoutDirection, this) as Outline.Generic).path
                    drawPath(p, c.surface)
                    drawPath(
                        p,
                        c.ink2,
                        style = Stroke(1.3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
            .padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each segment gets an equal share of nothing: its width comes from its label plus 14dp
        // padding on each side.
        options.forEachIndexed { i, label ->
            val on = i == selected
            // Pill seeds are 180, 181 and 182 by index, so each segment wobbles differently.
            val pillShape = remember(i) { WobbleShape(cornerRadius = 13.dp, seed = i + 180) }
            Box(
                modifier = Modifier
                    .heightIn(min = 44.dp) // 44dp 最小触控
                    .semantics {
                        // The RadioButton role plus the selected flag let accessibility services
                        // announce which segment is chosen.
                        role = Role.RadioButton
                        this.selected = on
                    }
                    .appClickable(pressScale = 0.94f, onClick = { onSelect(i) })
                    .testTag("${testTagPrefix}_$i")
                    .drawBehind {
                        // Unselected segments paint nothing and show the card beneath them.
                        if (!on) return@drawBehind
                        // An 8dp inset on a 44dp segment gives a 28dp pill, which sits inside the
                        // card's 34dp band.
                        inset(horizontal = 0f, vertical = 8.dp.toPx()) {
                            val p = (pillShape.createOutline(size, layoutDirection, this) as Outline.Generic).path
                            drawPath(p, c.coralWash())
                            drawPath(
                                p,
                                c.coral,
                                style = Stroke(1.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        }
                    }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The selected label is ink and medium weight; the others are ink2 and normal
                // weight.
                FitText(
                    label,
                    if (on) c.ink else c.ink2,
                    14.sp,
                    minFontSize = 11.sp,
                    fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
                )
            }
        }
    }
}
