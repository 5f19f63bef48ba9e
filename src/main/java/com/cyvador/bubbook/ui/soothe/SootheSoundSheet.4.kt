/*
 * Shows the mix presets as selectable tags, marks as selected any preset that matches the current
 * query and tag, and passes clicks up through the given handler.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.data.datastore.SOOTHE_MIX_PRESETS
import com.cyvador.bubbook.data.datastore.SootheMixPreset

// Lays out the sound mix presets in rows of two and wires each preset's tag to its selection callback.
@Composable
private fun SootheMixPresetGrid(query: String, tag: String, onSelect: (SootheMixPreset) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) leaves the last row with one preset when the count is odd; because that tag
        // has weight 1f and is alone, it spans the full row width.
        SOOTHE_MIX_PRESETS.chunked(2).forEachIndexed { rowIndex, rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // tagIndex numbers presets in list order from 120: row 1, index 1 gives 123.
                // IntrinsicSize.Min with fillMaxHeight makes both tags in a row match the taller
                // one. The remembered click lambda is rebuilt only when onSelect or preset
                // changes.
                rowItems.forEachIndexed { index, preset ->
                    SootheMixPresetTag(
                        preset = preset,
                        selected = preset.matches(query, tag),
                        tagIndex = 120 + rowIndex * 2 + index,
                        onClick = remember(onSelect, preset) { { onSelect(preset) } },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}
