/*
 * Shows an up-to-eight-character share code as a row of hand-drawn boxes, either read-only or
 * editable through a hidden text field. The width available from BoxWithConstraints sets one cell
 * width, and the cell height and font size are scaled by the same ratio. A single field lambda
 * draws the boxes: the read-only branch draws them directly, and the editable branch passes them
 * in as the text field's decoration. Focus state is written by the text field's focus callback and
 * read by the cells when they choose a border colour.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 8 个手绘风小方格，用来显示"分享码"。
 * 可编辑时输入由隐藏的 BasicTextField 接收键盘事件，视觉上只显示这一排格子。
 */
@Composable
fun CodeBoxes(
  code: String,
  modifier: Modifier = Modifier,
  onChange: ((String) -> Unit)? = null,
  testTag: String? = null,
  compact: Boolean = false,
  imeDone: (() -> Unit)? = null,
) {
  val palette = LocalAppPalette.current
  val boxShape = remember { WobbleShape(6.dp, seed = 8) }
  // compact 下单格尺寸更小，方便在窄行里放下。
  val targetWidth = if (compact) 28.dp else 34.dp
  val targetHeight = if (compact) 38.dp else 44.dp
  val targetFontSp = if (compact) 19f else 22f
  val gap = if (compact) 4.dp else 6.dp
  // Shared between the focus callback below and the cells, so gaining or losing focus recomposes
  // the boxes.
  val focused = remember { mutableStateOf(false) }

  BoxWithConstraints(modifier = modifier) {
    // 单格宽度不超过设计宽度；高度和字号按同一比例缩放。
    val cellWidth = codeCellWidth(maxWidth, gap, targetWidth)
    // Example: with maxWidth 300.dp, gap 6.dp and a design width of 34.dp, the cell width is
    // 32.25.dp. The scale is then about 0.949, so the height is about 41.7.dp and the font about
    // 20.9sp.
    val scale = cellWidth / targetWidth
    val cellHeight = targetHeight * scale
    val cellFontSp = (targetFontSp * scale).sp

    val field: @Composable () -> Unit = {
      Row {
        repeat(8) { index ->
          if (index > 0) Spacer(Modifier.width(gap))
          // A code shorter than 8 characters leaves the trailing cells empty, and characters after
          // the eighth are never drawn.
          val char = code.getOrNull(index)
          val isLast = index == code.length
          val isFocused = focused.value
          val filled = char != null
          // The caret cell only gets the dark border that filled cells already have, so it marks
          // the next empty cell to fill.
          val showCaret = isLast && isFocused && !filled
          Box(
            modifier = Modifier
              .width(cellWidth)
              .height(cellHeight)
              .clip(boxShape)
              .background(palette.surface)
              .border(
                2.dp,
                when { showCaret -> palette.ink; filled -> palette.ink; else -> palette.ink3 },
                boxShape,
              ),
            contentAlignment = Alignment.Center,
          ) {
            if (char != null) {
              Text(
                text = char.toString(),
                fontSize = cellFontSp,
                fontWeight = FontWeight.Bold,
                color = palette.ink,
                softWrap = false,
                overflow = TextOverflow.Clip,
                maxLines = 1,
              )
            }
          }
        }
      }
    }

    // 只读模式（没有 onChange）：静态显示格子，语义合并为逐字朗读的分享码，无焦点 / 键盘状态。
    if (onChange == null) {
      // The characters are read out one at a time, so a code of "AB1" is described as "A B 1".
      Box(modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = code.toCharArray().joinToString(" ") }) {
        field()
      }
      // Returning here skips the focus modifier and the text field, so a read-only code can never
      // be focused.
      return@BoxWithConstraints
    }

    val fieldModifier = Modifier
      .onFocusChanged { focused.value = it.isFocused }
      .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
    // The text and cursor are transparent at 1sp, so only the boxes drawn by the decoration are
    // visible.
    BasicTextField(
      value = code,
      onValueChange = { prev ->
        val filtered = prev.uppercase().filter { it in "123456789ABCDEFGHJKLMNPQRSTUVWXYZ" }.take(8)
        onChange.invoke(filtered)
      },
      modifier = fieldModifier,
      textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
      keyboardOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.Characters,
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.Done,
      ),
      keyboardActions = KeyboardActions(onDone = { imeDone?.invoke() }),
      singleLine = true,
      cursorBrush = SolidColor(Color.Transparent),
      decorationBox = { _ -> field() },
    )
  }
}

// 去掉 7 个间隔后均分给 8 格，且不超过设计宽度；宽度不受限时直接用设计宽度。
private fun codeCellWidth(maxWidth: Dp, gap: Dp, designWidth: Dp): Dp {
  // Unbounded parents, such as a horizontal scroll, skip the division and use the design width.
  if (maxWidth == Dp.Infinity) return designWidth
  val availableCellWidth = maxWidth - gap * 7
  // Throws IllegalStateException when the seven gaps use up all of maxWidth, for example 42.dp or
  // less at a 6.dp gap.
  check(availableCellWidth > 0.dp) { "分享码没有可用宽度" }
  return minOf(designWidth, availableCellWidth / 8)
}
