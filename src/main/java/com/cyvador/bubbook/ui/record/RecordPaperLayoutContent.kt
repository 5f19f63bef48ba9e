/*
 * Lays out a full-screen record page with a scrolling body on top and an optional save button
 * pinned below it. The outer column fills the screen with the palette background. An inner column
 * takes the remaining height and scrolls, holding the page bar with a close action, an optional
 * error line, the caller's content, an optional bad-link slot, the recorded-by line and a bottom
 * gap. The save dock is a sibling of that scrolling column, so it never scrolls away. When
 * keyboardUp is true, the dock is padded up by the keyboard inset and aligned to the bottom.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SaveDock
import com.cyvador.bubbook.ui.theme.AppPalette

// 录入纸页：标题 + 关闭；中部滚动；需要时底部保存钮，键盘弹起时贴在键盘上方。
@Composable
internal fun RecordPaperLayoutContent(
    modifier: Modifier,
    palette: AppPalette,
    showSave: Boolean,
    keyboardUp: Boolean,
    density: Density,
    onSave: () -> Unit,
    saving: Boolean,
    saveEnabled: Boolean,
    title: String,
    onClose: () -> Unit,
    subtitle: String?,
    barTrailing: (@Composable () -> Unit)?,
    error: String?,
    content: @Composable ColumnScope.() -> Unit,
    badLink: (@Composable () -> Unit)?,
    recordedBy: String,
    imeBottom: Int,
) {
    Column(
        modifier = modifier.fillMaxSize().background(palette.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this column only the height left after the save dock is measured, which
        // keeps the dock visible. Without it, the scrolling column would claim the whole screen.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(
                        rememberScrollState(),
                    ),
        ) {
            PageBar(
                title = title,
                nav = PageNav.Close,
                onNav = onClose,
                navTestTag = "action_record_close",
                subtitle = subtitle,
                trailing = barTrailing,
            )
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp),
            ) {
                // The error shows only when non-null and sits above the content. An empty string
                // still renders an empty Text with its 8dp bottom padding.
                if (error != null) {
                    Text(
                        text = error,
                        color = palette.danger,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(bottom = 8.dp).testTag("text_record_error"),
                    )
                }
                content()
                // The optional slot is drawn after the caller's content, so it always follows the
                // form fields.
                badLink?.invoke()
                RecordedByLine(recordedBy = recordedBy)
                // The fixed 24dp gap keeps the recorded-by line off the very bottom of the
                // scrolled area.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
        if (showSave) {
            // imeBottom is in pixels and is converted with the supplied density. For example, 840
            // px at density 2.625 gives 320dp, plus 8dp, for 328dp of bottom padding.
            SaveDock(
                onSave = onSave,
                saving = saving,
                enabled = saveEnabled,
                testTag = "action_record_save",
                modifier =
                    if (keyboardUp) {
                        // 键盘弹起时把保存钮抬到键盘上方
                        Modifier.padding(
                            bottom = with(density) { imeBottom.toDp() } + 8.dp,
                        )
                    } else {
                        // With the keyboard hidden, no extra padding is added and the dock keeps
                        // its normal position.
                        Modifier
                    },
                withNavigationBars = !keyboardUp,
                vertical =
                    if (keyboardUp) {
                        // Bottom alignment is used while the keyboard is up and centered alignment
                        // otherwise.
                        Alignment.Bottom
                    } else {
                        Alignment.CenterVertically
                    },
            )
        }
    }
}
