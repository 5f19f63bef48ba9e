/*
 * Renders a single-choice picker in which each option is a text label, and the selected one is
 * marked by a coral stroke traced around it. CirclePick checks its arguments, then lays the
 * options out as a wrapping flow with optional trailing content, or as an equal-width grid, and
 * passes each option to PickCell. PickCell holds the drawing progress for its cell and a cached
 * stroke path, and exposes radio-button semantics and a click that reports the option through
 * onSelect. The caller owns the selection; nothing here stores which option is chosen.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 圈选切换：选中项由调用方持有，点选时回调 onSelect。
 *
 * - columns == null → FlowRow 横向换行排布，可追加 trailing。
 * - columns != null（> 0）→ Column + Row 网格，每项 Box(weight(1f)) 均分列宽；
 *   末行不足的槽位用 Spacer(weight(1f)) 补齐。
 *   例：5 项按 3 列切 chunked(3) 成 [[a,b,c],[d,e]]；row1 3 槽各 1/3 宽，row2 尾部补 1 个空 weight(1f) Spacer。
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun <T> CirclePick(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: @Composable (T) -> String,
    optionTestTag: (T) -> String,
    modifier: Modifier = Modifier,
    columns: Int? = null,
    spacing: Dp = 14.dp,
    cellMinHeight: Dp = 44.dp,
    trailing: (@Composable () -> Unit)? = null,
) {
    // 网格排布不支持 trailing，列数也必须为正；参数组合非法时立即失败。
    check(columns == null || trailing == null) {
        "CirclePick 网格排不支持 trailing"
    }
    // With zero columns, chunked would throw and the grid would have no slots, so both zero and
    // negative counts are rejected before any layout runs.
    check(columns == null || columns > 0) {
        "CirclePick 列数必须大于 0"
    }

    // A null columns value selects the flow layout, which is the only layout where trailing is
    // allowed.
    if (columns == null) {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Selection uses equality, so every option equal to selected draws as selected, and
            // none does if selected is not in the list.
            options.forEach { option ->
                PickCell(label(option), option == selected, { onSelect(option) }, optionTestTag(option), fillWidth = false, height = cellMinHeight)
            }
            if (trailing != null) {
                // The trailing content gets the same minimum height as the cells and is centered,
                // so it lines up with the row of options.
                Box(Modifier.heightIn(min = cellMinHeight), contentAlignment = Alignment.Center) { trailing() }
            }
        }
    } else {
        Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Empty options produce no rows, so the column stays empty.
            options.chunked(columns).forEach { rowOptions ->
                // 末行不足 columns 项时用 Spacer(weight(1f)) 补齐空槽，保持左对齐且列宽一致。
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    rowOptions.forEach { option ->
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            PickCell(label(option), option == selected, { onSelect(option) }, optionTestTag(option), fillWidth = true, height = cellMinHeight)
                        }
                    }
                    repeat(columns - rowOptions.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun PickCell(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    fillWidth: Boolean,
    height: Dp,
) {
    val palette = LocalAppPalette.current
    // remember has no keys, so each cell keeps one path cache for its lifetime, and sync updates
    // its size at draw time.
    val circlePath = remember { StrokePathCache(::handCirclePath) }
    // The progress follows selected and uses the on and off motion specs, so a deselected cell
    // keeps drawing until its value drops back to zero.
    val circle = rememberDrawProgress(
        selected,
        AppMotion.circleOn(),
        AppMotion.circleOff(),
        true,
    )
    // 网格 cell 填满分配的 weight 槽；flow cell 只设最小宽高。
    val sizeModifier = if (fillWidth) Modifier.fillMaxWidth().height(height) else Modifier.widthIn(min = 44.dp).heightIn(min = height)
    // The semantics block reports the cell as a radio button carrying its selection state, and
    // testTag sits on the same clickable node, so tests can find it and check its state.
    val cellModifier = sizeModifier
        .semantics(mergeDescendants = false) {
            role = Role.RadioButton
            this.selected = selected
        }
        .appClickable(onClick = onClick)
        .testTag(testTag)
    Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
        Text(
            text = label,
            color = if (selected) palette.ink else palette.ink3,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            maxLines = 1,
            modifier = Modifier
                .drawBehind {
                    // The modifier order puts drawBehind before padding, so size includes the 4dp
                    // horizontal padding around the text.
                    if (circle.value > 0f || selected) {
                        val padX = 10.dp.toPx()
                        val padY = 8.dp.toPx()
                        // Example: at density 2, a 60×20 px text box gives padX 20 and padY 16, so
                        // the path is sized 100×52.
                        val drawW = size.width + padX * 2
                        val drawH = size.height + padY * 2
                        circlePath.sync(Size(drawW, drawH))
                        // The shift moves the path origin up and left, so the enlarged box is
                        // centered on the text; drawBehind draws outside the text bounds.
                        translate(-padX, -padY) {
                            // When selected, alpha follows the progress and the last argument
                            // stays at 1. When deselected, alpha stays at 1 and the last argument
                            // follows the progress.
                            val alpha = if (selected) circle.value else 1f
                            drawCachedStroke(circlePath, alpha, palette.coral, Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round), if (selected) 1f else circle.value)
                        }
                    }
                }
                .padding(horizontal = 4.dp),
        )
    }
}
