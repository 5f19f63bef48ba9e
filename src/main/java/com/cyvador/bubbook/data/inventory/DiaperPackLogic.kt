/*
 * Pure pack–piece conversion: exact multiplication one way, rounded estimate the other.
 */
package com.cyvador.bubbook.data.inventory

import java.math.BigDecimal
import java.math.RoundingMode

/** 包数↔片数纯算术。 */
object DiaperPackLogic {

    /** 包数 × 每包片数 → 片数。两因子各须落在 1–999。 */
    fun piecesFromPacks(packs: Int, piecesPerPack: Int): Int {
        require(packs in 1..999 && piecesPerPack in 1..999) {
            "包数和每包片数须在 1–999 之间"
        }
        // At most 999 × 999 = 998001, so the product cannot overflow Int.
        return packs * piecesPerPack
    }

    /**
     * 片数 → 近似包数（保留一位小数，至少 0.1，去掉末尾的零）。
     * 非有限数、非正数或缺每包片数 → null。
     */
    fun formatApproxPacks(pieces: Double, piecesPerPack: Int?): String? {
        if (!pieces.isFinite() || pieces <= 0.0 || piecesPerPack == null || piecesPerPack <= 0) return null
        // Example: 3 pieces at 100 per pack rounds to 0.0, raised to 0.1; 20 at 10 gives 2.0,
        // printed as 2.
        val packs = BigDecimal.valueOf(pieces)
            .divide(BigDecimal.valueOf(piecesPerPack.toLong()), 1, RoundingMode.HALF_UP)
            .max(BigDecimal("0.1"))
        return packs.stripTrailingZeros().toPlainString()
    }
}
