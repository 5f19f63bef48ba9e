/*
 * Wraps an input so its sketched bottom rule follows focus: the caller's content gets a callback,
 * and each Boolean it reports updates local state that redraws the rule's colour and width.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.wobbleBottomRule
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Input wrapper drawing a hand-sketched bottom rule that thickens and takes the accent colour while focused.
@Composable
private fun UnderlinedInput(
    seed: Int,
    modifier: Modifier = Modifier,
    content: @Composable (onFocus: (Boolean) -> Unit) -> Unit,
) {
    val palette = LocalAppPalette.current
    // Focus starts false, so the rule draws in ink3 at 1.4 dp until the content reports focus.
    var focused by remember { mutableStateOf(false) }
    // Padding is chained after the rule modifier, so that modifier sees the box including the 10
    // dp top and bottom padding.
    Box(
        modifier = modifier
            .wobbleBottomRule(
                color = if (focused) palette.accent else palette.ink3,
                seed = seed,
                widthDp = (if (focused) 1.8 else 1.4).dp,
            )
            .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // This lambda is the only writer of focused, so the content must report both true and
        // false or the rule keeps its last style.
        content { focused = it }
    }
}
