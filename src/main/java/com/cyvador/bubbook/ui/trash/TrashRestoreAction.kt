/*
 * Per-row restore link: a one-line accent-colored label that calls onRestore with its row when
 * clicked.
 */
package com.cyvador.bubbook.ui.trash

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
internal fun TrashRestoreAction(row: TrashRowUi, onRestore: (TrashRowUi) -> Unit) {
    // The test tag embeds the row id so each row's restore action is distinct, the click lambda is
    // remembered per callback and row, and padding chained after appClickable sits inside the area
    // it wraps, enlarging that region.
    Text(
        stringResource(R.string.trash_restore),
        color = LocalAppPalette.current.accent,
        fontSize = 15.sp,
        maxLines = 1,
        modifier = Modifier
            .testTag("action_trash_restore_${row.id}")
            .appClickable(onClick = remember(onRestore, row) { { onRestore(row) } })
            .padding(horizontal = 10.dp, vertical = 12.dp),
    )
}
