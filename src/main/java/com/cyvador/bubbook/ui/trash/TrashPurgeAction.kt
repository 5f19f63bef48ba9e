/*
 * Action slot for selection mode: muted hint text while nothing is picked, otherwise a
 * danger-toned button asking to purge the picked rows.
 */
package com.cyvador.bubbook.ui.trash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.AppPalette

@Composable
private fun RowScope.TrashPurgeAction(
    picked: List<TrashRowUi>,
    p: AppPalette,
    onAskPurge: (List<TrashRowUi>) -> Unit,
    busy: Boolean,
) {
    // An empty pick list has nothing to purge, so only the hint is shown.
    if (picked.isEmpty()) {
        Text(
            stringResource(R.string.trash_select_hint),
            color = p.ink3,
            fontSize = 13.sp,
        )
    } else {
        // The click lambda is remembered on both the callback and the list, so a changed pick list
        // gets a fresh handler; busy disables the button rather than hiding it.
        TextAction(
            stringResource(R.string.trash_purge_selected),
            remember(onAskPurge, picked) { { onAskPurge(picked) } },
            "action_trash_purge_selected",
            tone = TextTone.Danger,
            enabled = !busy,
        )
    }
}
