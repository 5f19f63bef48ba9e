/*
 * Builds a copy of the tab row with the same spacing, centering and tabs, so its measured size
 * matches the real row. Badges, icons and dimmed flags are looked up with getOrNull. When those
 * lists are shorter than options, a tab gets null or not dimmed instead of throwing.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics

// 仅用于测量的标签行：无语义、无交互。
@Composable
internal fun TapeTabsProbe(
    gap: androidx.compose.ui.unit.Dp,
    options: List<String>,
    badges: List<String?>,
    icons: List<ImageVector?>,
    dimmed: List<Boolean>,
    compact: Boolean,
    selectedIndex: Int?,
) {
    // The empty clearAndSetSemantics block drops the semantics of every child tab. Accessibility
    // and test lookups then find only the real row's tabs.
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clearAndSetSemantics {},
    ) {
        // Each tab gets no-op handlers and the tag "tape_probe_<index>", so its tag never matches
        // the real row's tags.
        options.forEachIndexed { index, label ->
            TapeTab(
                label,
                badges.getOrNull(index),
                icons.getOrNull(index),
                dimmed.getOrNull(index) == true,
                compact,
                selectedIndex == index,
                0f,
                true,
                false,
                {},
                null,
                {},
                "tape_probe_$index",
                Modifier,
            )
        }
    }
}
