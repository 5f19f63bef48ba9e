package com.cyvador.bubbook.ui.trash

/**
 * 回收站列表项 UI 模型（dumb 数据）。
 */
data class TrashRowUi(
    val id: String,
    val updatedAt: Long,
    val typeKey: String,
    val title: String,
    val desc: String,
    val detail: String?,
    val iconKey: String?,
    val colorHex: String?,
    val occurredText: String,
    val deletedAtText: String,
    val retentionText: String,
)
