/*
 * Trailing slot of a recording row, handing selection display to SootheRowTrailing.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.runtime.Composable

@Composable
fun SootheRecordingRowTrailing(selected: Boolean) {
    SootheRowTrailing(selected = selected)
}
