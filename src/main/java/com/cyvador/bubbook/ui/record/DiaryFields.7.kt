/*
 * Builds the diary body editor as a composable private to this package file: a bordered card
 * holding a text field whose background is ruled with lines spaced to match the text's line
 * height. A character counter and a placeholder hint react to the current value. A strip of tape
 * overlaps the card's top-left corner.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Diary body editor: a ruled-paper background, the character counter,
// the hint text and the decorative tape.
@Composable
private fun DiaryBody(value: String, onChange: (String) -> Unit) {
    val p = LocalAppPalette.current
    val lineSp = 30.sp
    // The ruled lines are spaced by this pixel step, which equals the text's 30sp line height.
    // Bottom alignment with no trimming sets each row's glyphs at the bottom of its 30sp box, so
    // each rule falls under a text row.
    val lineStep = with(LocalDensity.current) { lineSp.toPx() }
    // This is eight 30sp rows (240sp) converted to dp, and it is used as the field's minimum
    // height.
    val lineHeightDp = with(LocalDensity.current) { (lineSp.value * 8f).sp.toDp() }
    // Code points are counted so that a surrogate pair counts once. For example, "a😀" has a length
    // of 3 but a count of 2.
    val chars = value.codePointCount(0, value.length)
    val style = MaterialTheme.typography.bodyLarge.copy(
        color = p.ink,
        fontSize = 16.sp,
        lineHeight = lineSp,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Bottom,
            trim = LineHeightStyle.Trim.None,
        ),
    )
    Box(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .sketchCard(p.surface, p.ink, 8.dp, 57)
                .padding(start = 18.dp, top = 10.dp, end = 12.dp, bottom = 14.dp),
        ) {
            // The counter is hidden for empty or whitespace-only text.
            if (value.isNotBlank()) {
                Text(
                    text = "$chars/2000",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .testTag("text_diary_body_count"),
                    color = p.ink3,
                    fontSize = 13.sp,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                textStyle = style,
                cursorBrush = SolidColor(p.accent),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp)
                    .heightIn(min = lineHeightDp)
                    .drawBehind {
                        val stroke = 1.dp.toPx()
                        // The first rule starts one step down, under the first row, rather than at
                        // the top edge.
                        var y = lineStep
                        // The 0.5px slack keeps a rule that lands exactly on the bottom edge from
                        // being dropped by float rounding. For example, a height of 480px with a
                        // 60px step draws rules at 60, 120, …, 480.
                        while (y <= size.height + 0.5f) {
                            // Each rule is raised by its stroke width so it stays inside the
                            // field's bounds.
                            drawLine(
                                color = p.line,
                                start = Offset(0f, y - stroke),
                                end = Offset(size.width, y - stroke),
                                strokeWidth = stroke,
                            )
                            y += lineStep
                        }
                    }
                    .testTag("field_diary_body"),
                decorationBox = { inner ->
                    Box(Modifier.padding(end = 4.dp)) {
                        // The hint appears only for an empty value, so whitespace-only text shows
                        // neither the hint nor the counter. It reuses the body style so it sits on
                        // the first ruled row.
                        if (value.isEmpty()) {
                            Text(
                                text = stringResource(R.string.diary_body_hint),
                                style = style.copy(color = p.ink3),
                            )
                        }
                        inner()
                    }
                },
            )
        }
        // The tape is placed after the card in the outer Box, so it draws on top of the card's
        // corner. The negative offset pushes it past the corner, and the rotation only affects
        // drawing, not layout.
        Tape(
            color = TapeTone.Mustard.tapeColor(),
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = (-8).dp, y = (-8).dp)
                .graphicsLayer { rotationZ = -10f }
                .size(width = 62.dp, height = 18.dp),
        )
    }
}
