/*
 * Returns a FlowRow content lambda that draws one chip for each TITLE_IDEAS entry, resolving its
 * string resource and tagging the chip with its list index for tests.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.takeCodePoints

@Composable
fun BabyTitleIdeaChips(title: String, onTitleChange: (String) -> Unit): @Composable FlowRowScope.() -> Unit =
    {
        TITLE_IDEAS.forEachIndexed { index, idea ->
            val copy = stringResource(idea)
            // A chip is selected only when the trimmed title equals its text exactly. A click
            // sends that text cut to 16 code points.
            SketchChip(
                text = copy,
                selected = title.trim() == copy,
                onClick = { onTitleChange(copy.takeCodePoints(16)) },
                testTag = "action_baby_title_idea_$index",
            )
        }
    }
