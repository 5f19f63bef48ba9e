/*
 * Draws the tape-label heading for the later group as one lazy-list item, leaving the label's tone
 * at its default.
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

internal object ChecklistLaterHeader {
    // Header label for the "later" group in the checklist list.
    @Composable
    fun invoke(item: LazyItemScope) {
        val s = stringResource(R.string.checklist_later_group)
        // The 14dp top padding gives this header more room above it than the due header's 8dp.
        TapeLabel(s, Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp))
    }
}
