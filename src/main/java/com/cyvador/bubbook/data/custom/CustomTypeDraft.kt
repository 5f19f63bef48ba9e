package com.cyvador.bubbook.data.custom

/** 自定义类型的提交载荷。 */
data class CustomTypeDraft(
    val name: String,
    val icon: String,
    val color: String,
    val measure: String,
    val numberTitle: String?,
    val numberUnit: String?,
    val tagTitle: String?,
    val tagOptions: List<String>,
    val hasNote: Boolean,
)
