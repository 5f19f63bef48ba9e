package com.cyvador.bubbook.ui.components

/**
 * 条目左滑删除的二态锚点：闭合=Rest、展开露出删除=Armed。
 */
enum class SwipeAnchor { Rest, Armed }
