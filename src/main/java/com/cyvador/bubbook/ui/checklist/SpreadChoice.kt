package com.cyvador.bubbook.ui.checklist

/**
 * 可选项:文字、选中态、点击回调与测试标签。
 */
internal data class SpreadChoice(
    val text: String,
    val on: Boolean,
    val onClick: () -> Unit,
    val testTag: String
)
