/*
 * Frames a clock time picker: a private scaffold opens a sketch dialog and places the caller's
 * column content inside ClockCard, which draws it on a slightly rotated sketch card with a tape
 * strip over its top edge. Content flows one way, from the caller's lambda into the card's Column,
 * and dismissal passes straight to the dialog window.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Wraps the clock card in a sketch dialog window.
@Composable
private fun ClockDialogScaffold(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    SketchDialogWindow(onDismiss = onDismiss, corner = 22.dp) {
        ClockCard(content = content)
    }
}

// Slightly tilted sketch card holding the clock content, with a strip of tape on top.
@Composable
fun ClockCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalAppPalette.current
    // The whole Box is rotated, so the card and its tape tilt together; a graphicsLayer rotation
    // changes only drawing, not the measured layout size.
    Box(modifier = modifier.graphicsLayer { rotationZ = -0.6f }, contentAlignment = Alignment.TopStart) {
        // The 22.dp top padding matches the tape height. The tape is shifted up 11.dp, so its
        // lower 11.dp overlaps the padding and never covers the content.
        Column(
            Modifier
                .fillMaxWidth()
                .sketchCard(p.surface, p.ink, wobble = 8.dp, seed = 83)
                .padding(start = 16.dp, end = 16.dp, top = 22.dp, bottom = 8.dp)
                .testTag("screen_clock_time"),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
        // Declared after the Column, so the Box draws it on top of the card.
        Tape(
            color = tapeColor(TapeTone.Mustard),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-11).dp)
                .size(width = 80.dp, height = 22.dp)
                .graphicsLayer { rotationZ = -3f },
        )
    }
}
