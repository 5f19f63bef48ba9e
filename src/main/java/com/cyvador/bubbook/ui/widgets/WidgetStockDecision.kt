package com.cyvador.bubbook.ui.widgets

/**
 * 单笔记录的"该扣哪条库存"决策，UI 层按它直接走 CRUD。
 */
sealed interface WidgetStockDecision {
    /** 不扣库存。 */
    data object NoDeduction : WidgetStockDecision

    /** 扣对应纸尿裤，默认数量为 1。 */
    data class DeductDiaper(val itemId: String, val qty: Double = 1.0) : WidgetStockDecision

    /** 按克数扣奶粉。 */
    data class DeductFormula(val itemId: String, val grams: Double) : WidgetStockDecision

    /** 按 ml 扣对应 lot。 */
    data class DeductLot(val lotId: String, val ml: Int) : WidgetStockDecision

    /** 库存不足，不扣任何库存。 */
    data object StockShort : WidgetStockDecision
}
