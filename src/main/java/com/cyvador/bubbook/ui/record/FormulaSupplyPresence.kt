/*
 * Tells the save flow whether a formula record may proceed, or which message to show instead.
 */
package com.cyvador.bubbook.ui.record

import androidx.annotation.StringRes

/**
 * 选「配方奶」时的奶粉供应状态：
 * - [Listed]：[enterSave]=true，进入保存流程。
 * - [Missing]：不进入保存，以 [messageRes] 提示。
 */
internal sealed class FormulaSupplyPresence {
    /**
     * Callers branch on this flag; only Listed proceeds to saving.
     */
    abstract val enterSave: Boolean
    data object Listed : FormulaSupplyPresence() { override val enterSave = true }
    data class Missing(@StringRes val messageRes: Int) : FormulaSupplyPresence() {
        override val enterSave = false
    }
}
