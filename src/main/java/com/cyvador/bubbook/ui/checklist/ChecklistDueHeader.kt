/*
 * Draws the tape-label heading for the due group as one lazy-list item; the item scope parameter
 * is accepted but never read.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone

internal object ChecklistDueHeader {
    // Header label for the "due" group in the checklist list.
    @Composable
    fun invoke(item: LazyItemScope) {
        val s = stringResource(R.string.checklist_due_group)
        // Blush tone and an 8dp top gap set this header apart from the later header, which keeps
        // the default tone and uses 14dp.
        TapeLabel(s, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp), tone = TapeTone.Blush)
    }
}
