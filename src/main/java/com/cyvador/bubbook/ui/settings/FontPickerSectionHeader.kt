/*
 * Builds the member section header for the font grid as a lazy-grid item: a label, plus an aside
 * filled in with the member card count, in the Blush tape tone.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.TapeLabel

class FontPickerSectionHeader(private val members: List<FontCardInfo>) :
    @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        FontSectionLabel(
            stringResource(R.string.font_section_member),
            stringResource(R.string.font_section_member_aside, members.size),
            TapeTone.Blush
        )
    }
}

/** A section title of the font grid: a tape label with an optional aside. */
@Composable
fun FontSectionLabel(text: String, aside: String?, tone: TapeTone) {
    TapeLabel(text = text, aside = aside, tone = tone, modifier = Modifier.padding(top = 8.dp))
}
