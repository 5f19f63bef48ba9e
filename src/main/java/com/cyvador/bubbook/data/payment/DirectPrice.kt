/*
 * Sealed price state for the pay screen. Only Ready carries text, and it is already formatted.
 */
package com.cyvador.bubbook.data.payment

/** 价格给成品 → UI 直接渲染，"加载中/无可付渠道"是正常态。 */
sealed interface DirectPrice {
    data object Loading : DirectPrice
    data object Unavailable : DirectPrice
    /** 已格式化好的展示文本（如 "¥12"），UI 原样渲染。 */
    data class Ready(val display: String) : DirectPrice
}
