/*
 * Shows a centered text action that offers to clear downloaded fonts, labelled with their total
 * size in megabytes; a tap only sets the shared confirmClear flag, and nothing is deleted here.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TextAction

/**
 * downloadedBytes feeds the label, a non-null downloading marks a running download, and
 * confirmClear is state shared with the caller that this item only ever sets to true.
 */
class FontPickerClearDownloads(
    private val downloadedBytes: Long,
    private val downloading: FontDownloadProgress?,
    private val confirmClear: MutableState<Boolean>
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The remember call has no keys, so the click lambda keeps the confirmClear state seen
            // at first composition.
            TextAction(
                text = stringResource(
                    R.string.font_clear_downloads,
                    formatFontMegabytes(downloadedBytes),
                ),
                // Asks for confirmation before the downloaded fonts are removed.
                onClick = remember { { confirmClear.value = true } },
                testTag = "action_font_clear",
                // Clearing is disabled while a font download is running.
                enabled = downloading == null,
            )
        }
    }
}
