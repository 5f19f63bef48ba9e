package com.cyvador.bubbook.ui.settings

/** 记录类型设置：分组列表，无宝宝时进入空态。 */
data class RecordTypesUiState(
    val noBaby: Boolean = true,
    val babyName: String? = null,
    val enabled: List<RecordTypeLine> = emptyList(),
    val unused: List<RecordTypeLine> = emptyList(),
)
