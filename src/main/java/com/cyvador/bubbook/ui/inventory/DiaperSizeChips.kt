/*
 * Two composables render diaper sizes as chip picks built on CirclePick: one shows a
 * caller-supplied key list with localized labels, and the other shows every preset size followed
 * by a custom capsule. Tapping the capsule sets local editing state, which opens a text dialog.
 * The dialog's confirm callback validates the input through SupplySizes.forWrite. On success it
 * reports the size through onSize and clears editing; otherwise it returns the hint text as the
 * in-place error.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.SupplySizes
import com.cyvador.bubbook.data.inventory.diaperSizeChipLabelRes
import com.cyvador.bubbook.ui.components.sketch.CapsuleTone
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.SketchCapsule
import com.cyvador.bubbook.ui.record.NumberInputDialog

/** 自定义尺码输入的最大字符数。 */
private const val SIZE_MAX_CHARS = 6

/**
 * Each label comes from the resource lookup when one exists and otherwise from
 * SupplySizes.require(key); the test tag joins the prefix and key, so prefix "p" with key "M"
 * gives "p_M".
 */
@Composable
fun DiaperSizeChips(
    selectedKey: String,
    chipKeys: List<String>,
    onSelect: (String) -> Unit,
    testTagPrefix: String,
) {
    // An empty key list renders nothing at all.
    if (chipKeys.isEmpty()) return
    CirclePick(
        options = chipKeys,
        selected = selectedKey,
        onSelect = onSelect,
        label = { key ->
            diaperSizeChipLabelRes(key)?.let { stringResource(it) } ?: SupplySizes.require(key)
        },
        optionTestTag = { key -> "${testTagPrefix}_$key" },
        modifier = Modifier.padding(horizontal = 20.dp),
        spacing = 16.dp,
    )
}


/**
 * 尿裤尺码选择：预设尺码环形排列，末尾为自定义尺码胶囊，点击后弹出输入框，
 * 输入长度 ≤ SIZE_MAX_CHARS。
 */
@Composable
fun DiaperSizePicker(
    selected: String?,
    onSize: (String) -> Unit,
) {
    // The context is captured here because onConfirm runs outside composition, where
    // stringResource cannot be called.
    val context = LocalContext.current
    // The remembered editing flag survives recomposition and is true only while the dialog is
    // shown.
    var editing by remember { mutableStateOf(false) }
    // 仅当已选值不是预设尺码时才视为自定义值
    val custom = selected?.takeIf { it !in SupplySizes.ALL }
    CirclePick<String?>(
        options = SupplySizes.ALL,
        selected = selected,
        onSelect = { it?.let(onSize) },
        label = { it.orEmpty() },
        optionTestTag = { key -> "action_supply_size_$key" },
        spacing = 14.dp,
        trailing = {
            SketchCapsule(
                text = custom?.let { "$it ✎" } ?: stringResource(R.string.supply_size_custom),
                tone = if (custom != null) CapsuleTone.Picked else CapsuleTone.Dashed,
                testTag = "action_supply_size_custom",
                onClick = { editing = true },
            )
        },
    )
    if (editing) {
        val hintText = stringResource(R.string.supply_size_custom_hint)
        // initialText prefills the current custom value, or is empty when the selection is a
        // preset or null; charCount counts code points after trimming, so "  ab " counts as 2
        // against SIZE_MAX_CHARS.
        NumberInputDialog(
            title = stringResource(R.string.supply_size_custom_title),
            hint = hintText,
            confirmText = stringResource(R.string.clock_confirm),
            onDismiss = { editing = false },
            onConfirm = { raw ->
                val size = try {
                    // An IllegalStateException from forWrite takes the error path, which skips
                    // onSize and leaves editing true.
                    SupplySizes.forWrite(raw)
                } catch (_: IllegalStateException) {
                    // 返回 hint 作为原地报错
                    return@NumberInputDialog context.getString(R.string.supply_size_custom_hint)
                }
                onSize(size)
                editing = false
                null
            },
            initial = custom.orEmpty(),
            keyboardType = KeyboardType.Ascii,   // 字母数字,非数字键盘
            max = SIZE_MAX_CHARS,
            parse = { s ->
                // 按去除首尾空白后的码点计数
                val trimmed = s.trim()
                trimmed.codePointCount(0, trimmed.length)
            },
        )
    }
}
