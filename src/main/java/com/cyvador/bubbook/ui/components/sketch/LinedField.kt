/*
 * Draws form-like note rows in Compose. LinedField places a label and caller-supplied content
 * either side by side or stacked, underlines the row with paperRule in the palette's line color,
 * and can make the whole row or only the label tappable. FieldValue and FieldChevron are small
 * pieces for a row's content or trailing slot, and all three read colors from LocalAppPalette.
 * Argument combinations are checked before anything is composed.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * 横线行 LinedField —— 「笔记行」：左标签 + 中间 content
 * + 行底手绘墨线（[paperRule]）。trailing 插在末尾。
 *
 * 横线行的形态：
 *  - **内联式（默认）**：左标签 + 内容同一行（标签 84dp 定宽）。
 *  - **竖排式（[stacked] = true）**：标签在上、内容另起一排；长标签最多两行，
 *    且**不会挤占内容的占比**。
 *    标签支持再一行 [labelNote] 注释（仅 stacked 时可用）。
 *
 * 可点性：
 *  - **整行可点**：传 [onClick] + [clickTag] —— 整行都响应触控（`appClickable`）；
 *    [clickTag] **必填**（断言强约束）。
 *  - **只标签可点**：传 [onLabelClick] + [labelClickTag] —— 仅标签文字响应点击，
 *    [labelClickTag] 同样必填。
 *  - **纯展示**：两组都不传。
 *
 * [required]：标签后加 ` *`，标明必填。
 *
 * [content] 由调用方决定具体元素。
 */
@Composable
fun LinedField(
    label: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    clickTag: String? = null,
    stacked: Boolean = false,
    labelNote: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    flexLabel: Boolean = false,
    onLabelClick: (() -> Unit)? = null,
    labelClickTag: String? = null,
    required: Boolean = false,
    note: String? = null,
    content: @Composable () -> Unit,
) {
    // Each check throws IllegalStateException on a bad combination, e.g. onClick without clickTag
    // fails here, so the !! on the tags below cannot throw.
    check(onClick == null || clickTag != null) { "可点的横线行必须有 testTag" }
    check(onLabelClick == null || labelClickTag != null) { "可点的栏名必须有 testTag" }
    // labelNote is only read in the stacked branch and trailing only in the inline branch, so
    // these checks reject arguments that would otherwise be silently dropped.
    check(stacked || labelNote == null) { "横线行 labelNote 只能在 stacked 时使用" }
    check(!stacked || trailing == null) { "竖排横线行不能带右侧内容" }
    val p = LocalAppPalette.current
    // 整行点击：onClick 必带 tag（运行时必有节点）；无 onClick 时也给 clickTag 定位纯展示行
    val rowMod: Modifier =
        if (onClick != null) Modifier.testTag(clickTag!!).appClickable(onClick = onClick)
        else if (clickTag != null) Modifier.testTag(clickTag)
        else Modifier
    // Stacked mode ignores flexLabel: the label gets its own line above content with 8dp between
    // them, and the 12/14dp padding comes after paperRule in the chain.
    if (stacked) Column(
        modifier = modifier.fillMaxWidth().then(rowMod).paperRule(p.line).padding(top = 12.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        var labelMod = Modifier.then(
            if (onLabelClick != null) Modifier.appClickable(onClick = onLabelClick)
                .testTag(labelClickTag!!) else Modifier,
        )
        // With a note, the label and the note share one row and each is cut to one line; without a
        // note, the label may wrap to two lines.
        if (labelNote != null) Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (required) "$label *" else label, fontSize = 16.sp, lineHeight = 20.sp, color = p.ink2,
                modifier = labelMod, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = labelNote, fontSize = 12.5.sp, color = p.ink3,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        } else Text(
            text = if (required) "$label *" else label, fontSize = 16.sp, lineHeight = 20.sp, color = p.ink2,
            modifier = labelMod, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // content gets the full column width because nothing else shares its line.
        content()
        if (note != null) Text(text = note, fontSize = 12.5.sp, lineHeight = 16.sp, color = p.ink3)
    } else Row(
        modifier = modifier.then(rowMod).heightIn(min = 52.dp).paperRule(p.line).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 标签列：flexLabel 时按 weight 撑开，否则 84dp 定宽；可点标签同样定宽。
        var labelMod: Modifier = when {
            // flexLabel gives the weight to the label instead of the content column, so content
            // and trailing keep their natural widths.
            flexLabel -> Modifier.weight(1f).then(
                if (onLabelClick != null) Modifier.appClickable(onClick = onLabelClick)
                    .testTag(labelClickTag!!) else Modifier,
            )
            // A clickable label keeps the same 84dp width, so rows line up whether or not the
            // label is tappable.
            onLabelClick != null -> Modifier.width(84.dp)
                .appClickable(onClick = onLabelClick).testTag(labelClickTag!!)
            else -> Modifier.width(84.dp)
        }
        Text(
            text = if (required) "$label *" else label, fontSize = 16.sp, lineHeight = 20.sp, color = p.ink2,
            modifier = labelMod, maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // 内容列：标签不是 flexLabel 时按 weight 撑满剩余宽度。
        Column(modifier = if (!flexLabel) Modifier.weight(1f) else Modifier) {
        Row(
            modifier = if (!flexLabel) Modifier.fillMaxWidth() else Modifier,
            verticalAlignment = Alignment.CenterVertically,
            content = { content() },
        )
        // 说明：内容下方一行小字。
        if (note != null) Text(text = note, fontSize = 12.5.sp, lineHeight = 16.sp, color = p.ink3)
        }
        // trailing comes after the weighted content column and has no weight of its own, so it
        // keeps its intrinsic width at the right edge; a FieldChevron, for example, stays 16dp.
        trailing?.invoke()
    }
}

/** 可点横线行右侧的字段值：16sp 单行、超长省略。
 *  [numeric]：走 scrapNumStyle 数字字体（18sp）。[dim]（灰）优先于 numeric。 */
@Composable
fun FieldValue(text: String, dim: Boolean = false, numeric: Boolean = false) {
    val p = LocalAppPalette.current
    // dim takes precedence: numeric = true with dim = true falls to the plain 16sp branch in ink3.
    if (numeric && !dim) {
        Text(
            text = text,
            style = scrapNumStyle(18.sp, p.ink).copy(fontFeatureSettings = appNumFontFeatures),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    } else {
        Text(
            text = text, fontSize = 16.sp, lineHeight = 16.sp,
            color = if (dim) p.ink3 else p.ink,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 可点横线行右缘的真 chevron（描边 `>`）—— 暗示"点了会进入/打开"。 */
@Composable
fun FieldChevron() {
    // A null contentDescription keeps the chevron out of accessibility announcements, leaving the
    // meaning to the row's label.
    Icon(
        imageVector = ChevronIcon, contentDescription = null,
        modifier = Modifier.size(16.dp), tint = LocalAppPalette.current.ink3,
    )
}

/**
 * Built once at top level, so every FieldChevron reuses the same vector rather than rebuilding it
 * on each composition.
 */
private val ChevronIcon: ImageVector = strokeIcon("field_chevron", 16f, 16f, 1.8f, "M6 3 l5 5 l-5 5")
