/*
 * Renders one message as a lazy-list item: small text in the palette's danger color, inset 16dp at
 * each side and 8dp below.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.theme.AppPalette

/**
 * Implements the LazyItemScope content function type, so an instance can be passed wherever an
 * item's content lambda is expected.
 */
internal class ChecklistBodyMessageItem(
    private val palette: AppPalette,
    private val msg: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = msg,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            color = palette.danger,
            fontSize = 13.sp,
        )
    }
}
