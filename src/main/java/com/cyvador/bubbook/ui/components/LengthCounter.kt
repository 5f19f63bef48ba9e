/*
 * Shows a count/max label only when the input is within LENGTH_COUNTER_LEAD of the limit or past
 * it. LengthCounter asks lengthCounterVisible first and emits nothing otherwise.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 长度计数。输入临近上限（剩余 <= [LENGTH_COUNTER_LEAD]）或已超限时显示
 * `count/max`，平常完全静默（不挂载）。
 */
const val LENGTH_COUNTER_LEAD = 3

/** 计数是否可见：临近上限 / 超限才亮，平常完全静默。 */
fun lengthCounterVisible(count: Int, max: Int): Boolean = count >= max - LENGTH_COUNTER_LEAD

@Composable
fun LengthCounter(count: Int, max: Int, modifier: Modifier = Modifier) {
    // Example: with max 20 the label appears from count 17 (17 >= 17); at 16 no node is added.
    if (!lengthCounterVisible(count, max)) return
    val palette = LocalAppPalette.current
    // Past the limit the text is coral, otherwise ink3.
    Text(
        text = "$count/$max",
        modifier = modifier.testTag("text_length_counter"),
        color = if (count > max) palette.coral else palette.ink3,
        fontSize = 12.sp,
        maxLines = 1,
    )
}
