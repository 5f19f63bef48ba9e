/*
 * Builds the list rows of a paper-styled list. Every row reads its colours from LocalAppPalette
 * and passes its testTag and a paperRule in palette.line through its modifier chain. PaperRow is
 * the general row: a leading slot, a weighted text column with a title and either a subtitle or
 * custom content, and a trailing slot. It gets click handling only when it is enabled and has an
 * onClick. PaperTrailing and PaperLineIcon are ready-made trailing and leading pieces.
 * PaperStackRow puts the caller's content under an icon-and-title line instead of beside it.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.appCombinedClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun PaperRow(
    title: String,
    testTag: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    afterTitle: (@Composable () -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    disabled: Boolean = false,
    danger: Boolean = false,
    emphasized: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // A long press without a click throws IllegalStateException during composition, because the
    // combined-click branch below needs both handlers.
    check(onLongClick == null || onClick != null) { "列表行长按必须同时有点击" }
    // A row may carry plain subtitle text or a custom content block, not both; passing both
    // throws.
    check(subtitle == null || content == null) { "列表行副文只能有一种" }

    val palette = LocalAppPalette.current
    // Either flag greys the title, so enabled=false or disabled=true gives ink3. That check comes
    // first, so a disabled danger row is grey, not red.
    val titleColor =
        when {
            !enabled || disabled -> palette.ink3
            danger -> palette.danger
            else -> palette.ink
        }
    val subtitleColor = if (!enabled || disabled) palette.ink3 else palette.ink2
    // Only enabled controls interaction. Setting disabled alone changes the colours and dims the
    // leading slot, but onClick still works. For example, enabled=true, disabled=true with onClick
    // set still gives a clickable row.
    val interactionModifier =
        if (enabled && onClick != null) {
            if (onLongClick != null) {
                Modifier.appCombinedClickable(
                    pressScale = 0.98f,
                    onClick = onClick,
                    onLongClick = onLongClick
                )
            } else {
                Modifier.appClickable(pressScale = 0.98f, onClick = onClick)
            }
        } else {
            Modifier
        }
    // interactionModifier comes before heightIn and padding, so the click area covers the whole
    // row, including the 60dp minimum height and the 8dp vertical padding.
    Row(
        modifier =
        modifier
            .then(interactionModifier)
            .testTag(testTag)
            .heightIn(min = 60.dp)
            .paperRule(color = palette.line)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leading?.let {
            // 禁用时前导内容半透明显示
            if (disabled) Box(modifier = Modifier.graphicsLayer { alpha = 0.55f }) { it() } else it()
        }
        // weight(1f) gives the text column all the width left after leading and trailing, so a
        // long title ellipsizes instead of pushing trailing out of the row.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long title shrink and ellipsize on one line
                // while afterTitle stays visible. A short title does not stretch, so afterTitle
                // sits right after the text rather than at the far edge.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = if (emphasized) 18.sp else 16.sp,
                    lineHeight = 1.3.em,
                    fontWeight = if (emphasized) FontWeight.Bold else null,
                    color = titleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                afterTitle?.let {
                    // The 6dp gap is added only when afterTitle exists, so a bare title has no
                    // trailing space.
                    Spacer(Modifier.size(6.dp))
                    it()
                }
            }
            subtitle?.let {
                // The subtitle wraps up to three lines before it ellipsizes, while the title is
                // limited to one.
                Text(
                    it,
                    modifier = Modifier.padding(top = 2.dp),
                    fontSize = 13.sp,
                    lineHeight = 1.35.em,
                    color = subtitleColor,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            content?.let {
                Column(modifier = Modifier.padding(top = 2.dp)) {
                    it()
                }
            }
        }
        // trailing is placed as given, after the weighted column, so it keeps its own width.
        trailing?.invoke()
    }
}

/**
 * Shows optional ink2 text, then a FieldChevron, 6dp apart. With text null and showChevron false,
 * the Row is empty.
 */
@Composable
fun PaperTrailing(
    text: String? = null,
    showChevron: Boolean = true,
) {
    val palette = LocalAppPalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        text?.let {
            Text(
                it,
                fontSize = 14.sp,
                color = palette.ink2,
            )
        }
        if (showChevron) {
            FieldChevron()
        }
    }
}

/**
 * Fills the width with 12dp vertical padding and puts content 8dp below the leading-and-title
 * line. It has no click handling and no line limit on the title.
 */
@Composable
fun PaperStackRow(
    title: String,
    testTag: String,
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val palette = LocalAppPalette.current
    Column(
        modifier =
        modifier
            .fillMaxWidth()
            .testTag(testTag)
            .paperRule(color = palette.line)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            leading()
            Text(
                title,
                fontSize = 16.sp,
                lineHeight = 1.3.em,
                color = palette.ink,
            )
        }
        content()
    }
}

/**
 * Shows a 22dp icon with a null content description. The tint defaults to the palette ink read
 * where the icon is composed.
 */
@Composable
fun PaperLineIcon(
    icon: ImageVector,
    tint: Color = LocalAppPalette.current.ink,
) = Icon(icon, null, Modifier.size(22.dp), tint)
