/*
 * Draws the diary mood row inside a flow row. It shows one chip per option, then a trailing custom
 * chip whose label and long-press depend on the trimmed custom text. Option chips count as
 * selected only while the custom entry is closed. Long-press is offered only for moods outside
 * DiaryRules.presetMoods.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.diaryMoodLabel

/**
 * mood 一行：每个选项一枚 chip，末尾是自定义 chip。非预设的 mood 和已锁定的自定义文字可以长按。
 */
@Composable
private fun FlowRowScope.DiaryMoodChips(
    moodOptions: List<String>,
    mood: String,
    customText: String,
    customOpen: Boolean,
    onMoodTap: (String) -> Unit,
    onCustomTap: () -> Unit,
    onMoodLongPress: (String) -> Unit,
    copy: UiCopy,
) {
    // Each chip's action tag comes from its position, not its text, so the third option gets
    // action_diary_mood_2.
    moodOptions.forEachIndexed { index, m ->
        val localizedLabel = diaryMoodLabel(m, copy)
        SketchChip(
            text = localizedLabel,
            selected = !customOpen && mood == m,
            onClick = { onMoodTap(m) },
            "action_diary_mood_$index",
            onLongClick = if (m !in DiaryRules.presetMoods) ({ onMoodLongPress(m) }) else null,
        )
    }
    // Trimming makes whitespace-only text such as "  " count as empty, so the chip keeps the add
    // label and has no long-press.
    val customLabel = customText.trim()
    // 自定义打开且填了非预设文字时，chip 显示这段文字
    val isCustomLocked = customOpen && customLabel.isNotEmpty() && customLabel !in DiaryRules.presetMoods
    SketchChip(
        text = if (isCustomLocked) customLabel else stringResource(R.string.diary_mood_custom_add),
        selected = customOpen,
        onClick = onCustomTap,
        "action_diary_mood_custom",
        onLongClick = if (isCustomLocked) ({ onMoodLongPress(customLabel) }) else null,
    )
}
