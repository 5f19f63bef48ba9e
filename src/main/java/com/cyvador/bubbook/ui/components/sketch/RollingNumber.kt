/*
 * Draws a one-line string so that every digit scrolls vertically to its new value, while all other
 * characters stay fixed. RollingNumber measures the whole string once and lays an invisible copy
 * underneath to size the box and carry semantics. It then places a DigitReel or a SlotGlyph at
 * each character's measured x and width. The previous reading is only replaced in a SideEffect
 * after commit, so composition always compares the new text with the text last shown. Each
 * DigitReel holds a float Animatable: its integer part picks the digit and its fraction sets the
 * vertical scroll.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * A one-line numeric readout whose **digits roll like a mechanical counter** when they change.
 *
 * Each DIGIT is its own slot that spins a wheel from the old reading to the new one, staggered
 * by its position among the digits. The non-digits (`¥`, `, `, `/`, `-`) stay fixed glyphs.
 *
 * It only shows [value]; when that text changes, each digit animates from the digit at the same
 * rank (counted from the right) in the string it replaces. [startValue], when given, is the
 * reading the first composition animates from.
 *
 * Layout is one pass: the real text is measured once and transparent text is drawn only to
 * occupy the measured bounds, then each glyph is positioned at its measured x. Under Reduced
 * Motion this collapses to a plain immediate `Text`.
 */
@Composable
fun RollingNumber(
    value: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
    startValue: String? = null,
) {
    // Returns before any reel is composed, so reduced motion shows the final text at once with no
    // animation state.
    if (LocalReducedMotion.current) {
        Text(value, modifier = modifier, textAlign = textAlign, softWrap = false, maxLines = 1, style = style)
        return
    }

    val measurer = rememberTextMeasurer()
    // Measure the real reading once per (text, style); the transparent text below uses the same
    // style, so our x offsets line up with its bounds.
    val layout: TextLayoutResult = remember(value, style, measurer) {
        // No wrapping and a single line, the same flags as the transparent Text, so the glyph x
        // positions match its bounds.
        measurer.measure(AnnotatedString(value), style, overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
    }
    // The reading the digits animate from; seeded with [startValue] when given.
    val displayed = remember { PrevText(startValue ?: value) }

    // The text-sized inner box is placed in a wider outer box according to textAlign.
    val boxAlignment = when (textAlign) {
        TextAlign.Center -> Alignment.TopCenter
        TextAlign.End -> Alignment.TopEnd
        TextAlign.Left -> AbsoluteAlignment.TopLeft
        TextAlign.Right -> AbsoluteAlignment.TopRight
        else -> Alignment.TopStart
    }
    Box(modifier, contentAlignment = boxAlignment) {
    Box {
        // Transparent copy of the text: sizes the box and carries the semantics, while the
        // slots below draw the visible glyphs.
        Text(
            value,
            style = style.copy(color = Color.Transparent),
            textAlign = textAlign,
            softWrap = false,
            maxLines = 1,
        )

        // matchParentSize gives the overlay exactly the transparent text's size, and clearing
        // semantics keeps the per-glyph Texts from being read out in fragments.
        Box(Modifier.matchParentSize().clearAndSetSemantics {}) {
            val height = layout.size.height
            value.forEachIndexed { i, c ->
                val x = layout.getHorizontalPosition(i, usePrimaryDirection = true)
                // The start of character i+1 is the right edge of character i; for the last
                // character this is the end offset of the text.
                val nextX = layout.getHorizontalPosition(i + 1, usePrimaryDirection = true)
                // Clamped at zero so a slot never gets a negative size.
                val width = (nextX - x).coerceAtLeast(0f)
                if (c.isDigit()) {
                    // For "1,234", the '2' has rank 2 because '3' and '4' lie to its right.
                    val rank = digitRankFromRight(value, i)
                    val target = c.digitToInt()
                    val from = displayed.current
                    // from differs from value only when the reading changed since the last commit,
                    // or on first composition when startValue is given.
                    val fullFromIsSelfHealing = from != value
                    val start = if (fullFromIsSelfHealing) {
                        // When the old text has fewer digits, the new digit rolls up from 0. For
                        // example, going from "99" to "100": rank 2 has no old digit and starts at
                        // 0, and ranks 1 and 0 start at 9.
                        digitAtRank(from, rank) ?: 0
                    } else {
                        // An unchanged reading gives start equal to target, so a newly created
                        // reel sits at rest.
                        target
                    }
                    // Keyed by rank from the right, so a digit keeps its reel when the length changes.
                    key(rank) {
                        // start is only read when the reel is first created, because DigitReel
                        // remembers its Animatable; an existing reel animates from wherever it
                        // currently is.
                        DigitReel(target, start, digitOrdinal(value, i), x, width, height, style)
                    }
                } else {
                    SlotGlyph(c.toString(), style, x, width, height)
                }
            }
        }
    }
    }

    // After this composition is committed, the current reading becomes the animation base.
    SideEffect { displayed.current = value }
}

/**
 * One mechanical column for a single digit. [shownDigit] is where the wheel starts from;
 * [digit] is where it comes to rest. Reduced motion is handled in [RollingNumber] before this
 * composable, so there is no separate instant-value implementation here.
 */
@Composable
private fun DigitReel(
    digit: Int,
    shownDigit: Int,
    ordinal: Int,
    x: Float,
    width: Float,
    height: Int,
    style: TextStyle,
) {
    // Remembered without keys, so shownDigit seeds the wheel only once; later changes arrive
    // through digit.
    val reel = remember { Animatable(shownDigit.toFloat()) }

    // A new digit restarts the effect and cancels a roll that is still running; animateTo
    // continues from the reel's current position.
    LaunchedEffect(digit) {
        val current = reel.value.roundToInt()
        // mod keeps the digit in 0..9 even after backward rolls push the reel below zero, for
        // example -1 gives 9.
        val currentDigit = current.mod(10)
        // Skips the animation only when the reel already rests exactly on the target digit.
        if (currentDigit == digit && reel.value == current.toFloat()) return@LaunchedEffect

        // Shortest way round the wheel: more than five steps forward rolls backward instead.
        val forwardSteps = (digit - currentDigit).mod(10)
        // Example: going from 2 to 9, forwardSteps is 7, so delta is -3 and the reel rolls 2, 1,
        // 0, 9. A distance of exactly 5 rolls forward.
        val delta = if (forwardSteps > 5) forwardSteps - 10 else forwardSteps
        // The target is not wrapped, so the reel value can drift outside 0..9; drawing maps it
        // back with mod.
        reel.animateTo(
            targetValue = (current + delta).toFloat(),
            animationSpec = AppMotion.roll(ordinal),
        )
    }

    val widthDp = with(LocalDensity.current) { width.toDp() }
    val heightDp = with(LocalDensity.current) { height.toDp() }
    val measurer = rememberTextMeasurer()
    // At least 1 so the fixed-width measure always gets a positive width.
    val slotWidth = width.roundToInt().coerceAtLeast(1)
    // All ten digits are measured once per slot width and style, centred in the slot, so each
    // frame only looks up layouts.
    val digits = remember(slotWidth, style, measurer) {
        (0..9).map { d ->
            measurer.measure(
                AnnotatedString(d.toString()),
                style.copy(textAlign = TextAlign.Center),
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                constraints = Constraints.fixedWidth(slotWidth),
            )
        }
    }

    Box(
        Modifier
            .offset { IntOffset(x.roundToInt(), 0) }
            .size(widthDp, heightDp)
            .drawBehind {
                // Fonts can overshoot their line box slightly; widen the vertical clip so those
                // pixels are not cut off.
                val overshoot = size.height * 0.08f
                clipRect(0f, -overshoot, size.width, size.height + overshoot) {
                    val f = reel.value
                    val lower = floor(f).toInt()
                    // Draws the two digits the wheel lies between. With f = 3.25, digit 3 is drawn
                    // at y = -0.25·height and digit 4 at y = 0.75·height. When f is a whole
                    // number, only one digit is drawn, at y = 0.
                    val upper = if (f == lower.toFloat()) lower else lower + 1
                    for (n in lower..upper) {
                        // mod maps negative or large reel positions to a digit. With f = -0.5, it
                        // draws 9 (n = -1) and 0.
                        val layout = digits[n.mod(10)]
                        drawText(
                            textLayoutResult = layout,
                            topLeft = Offset(
                                x = (size.width - layout.size.width) / 2f,
                                y = (n - f) * height,
                            ),
                        )
                    }
                }
            },
    )
}

/** A fixed, non-rolling glyph (currency sign, separator) placed at its measured slot. */
@Composable
private fun SlotGlyph(
    value: String,
    style: TextStyle,
    x: Float,
    width: Float,
    height: Int,
) {
    val widthDp = with(LocalDensity.current) { width.toDp() }
    val heightDp = with(LocalDensity.current) { height.toDp() }
    // Centred in the measured slot width so the glyph sits where the full-string layout placed it.
    Text(
        text = value,
        style = style,
        textAlign = TextAlign.Center,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .offset { IntOffset(x.roundToInt(), 0) }
            .size(widthDp, heightDp),
    )
}

/** Index of the digit among the string's digits, counted from the left; used as the stagger index. */
private fun digitOrdinal(value: String, index: Int): Int {
    var n = 0
    // Counts digits strictly before index. For "¥1,234", index 3 ('2') gives 1.
    for (j in 0 until index) if (value[j].isDigit()) n++
    return n
}

/** Number of digits to the right of [index]. */
private fun digitRankFromRight(value: String, index: Int): Int {
    var rank = 0
    // The range is empty when index is the last character, giving rank 0.
    for (j in value.lastIndex downTo (index + 1)) if (value[j].isDigit()) rank++
    return rank
}

/** The digit at [rankFromRight] among the string's digits counted from the right, or null if there is none. */
private fun digitAtRank(value: String, rankFromRight: Int): Int? {
    var rank = 0
    // Scans right to left and counts only digit characters, so separators do not shift ranks.
    for (j in value.indices.reversed()) {
        if (value[j].isDigit()) {
            if (rank == rankFromRight) return value[j].digitToInt()
            rank++
        }
    }
    // Reached when the string has no more than rankFromRight digits. For example, "42" with rank 2
    // returns null.
    return null
}
