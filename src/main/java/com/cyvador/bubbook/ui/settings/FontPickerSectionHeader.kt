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
