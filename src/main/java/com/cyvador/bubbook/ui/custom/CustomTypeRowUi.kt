package com.cyvador.bubbook.ui.custom

/** 自定义类型列表行的轻量展示数据。 */
data class CustomTypeRowUi(
    val id: String,
    val name: String,
    val icon: String,
    val color: String,
    val subtitle: String,
)
