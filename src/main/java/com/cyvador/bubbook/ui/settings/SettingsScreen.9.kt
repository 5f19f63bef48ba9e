/*
 * Two private composables map settings-row arguments onto PaperRow, so the rows differ only in
 * their title badge and trailing slot. Both read the palette once for the icon tint and tie
 * enabled to three things together: ink versus ink3 tint, dimmed, and a null onClick, so a
 * disabled row cannot be tapped.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.PaperTrailing
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.TerminalMono

/** 账号 / 数据页的一行：角标标记 + 衬线标题 + 等宽注释 + 末尾操作/只读值。 */
@Composable
private fun AccountActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
    marked: Boolean = false,
    status: String,
    readout: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val palette = LocalAppPalette.current
    PaperRow(
        title = title,
        titleHint = status,
        subtitle = subtitle,
        leading = {
            PaperLineIcon(
                imageVector = icon,
                tint = if (enabled) palette.ink else palette.ink3,
            )
        },
        titleBadge = if (marked) {
            {
                // When marked is true, a small monospace bullet becomes the title badge; otherwise
                // the badge slot gets null.
                Text(
                    text = "•",
                    fontFamily = TerminalMono,
                    fontSize = 12.sp,
                    color = LocalAppPalette.current.ink2,
                    maxLines = 1,
                )
            }
        } else {
            null
        },
        trailing = if (!enabled) {
            // A disabled row shows no trailing content at all, even when readout or trailing were
            // given.
            null
        } else {
            // An explicit trailing composable takes precedence; only without one does readout,
            // which may be null, go to PaperTrailing.
            trailing ?: { PaperTrailing(readout) }
        },
        enabled = enabled,
        dimmed = !enabled,
        onClick = if (enabled) onClick else null,
    )
}

/** 数据页的导出行：同 [AccountActionRow]，但整行可点 + 行尾一枚"›"。 */
@Composable
private fun ExportRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    PaperRow(
        title = title,
        titleHint = tag,
        subtitle = subtitle,
        leading = {
            PaperLineIcon(
                imageVector = icon,
                tint = if (enabled) palette.ink else palette.ink3,
            )
        },
        trailing = if (enabled) {
            {
                // The chevron appears only on enabled rows, marking the whole row as tappable; a
                // disabled export row ends with nothing.
                Text(
                    text = "›",
                    fontFamily = TerminalMono,
                    fontSize = 18.sp,
                    lineHeight = 20.sp,
                    color = LocalAppPalette.current.ink2,
                    maxLines = 1,
                )
            }
        } else {
            null
        },
        enabled = enabled,
        dimmed = !enabled,
        onClick = if (enabled) onClick else null,
    )
}
