package com.cyvador.bubbook.ui.inventory

/** 配方奶数量的录入方式。 */
enum class FormulaQtyMode {
    /** 按罐。 */
    CAN,

    /** 按克。 */
    GRAM,
}
