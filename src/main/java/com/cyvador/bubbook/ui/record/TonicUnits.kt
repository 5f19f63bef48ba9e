/*
 * Defines the dosage unit codes for tonics and medicines, their stepper ranges and default amount,
 * and maps each code to a string resource. Codes are plain strings matched by equality, so a
 * stored unit must equal one of these constants for label to resolve it.
 */
package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.R

/**
 * 滋补品 / 药品剂量的单位编码与步进范围：
 * - 一般单位：[MIN]～[MAX]，步长 [STEP]
 * - [DROP]：[DROP_MIN]～[DROP_MAX] 整数递增
 * - 药品多一项「按需服用」：单位 [AS_NEEDED]
 *
 * 显示文本一律经 [label] 走 string 资源。
 */
object TonicUnits {
    const val G = "g"
    const val MG = "mg"
    const val ML = "ml"
    const val PILL = "pill"
    const val TABLET = "tablet"
    const val VIAL = "vial"
    const val SACHET = "sachet"
    const val DROP = "drop"
    const val AS_NEEDED = "asneeded"

    /** 滋补品可选单位（药品在此基础上加 [AS_NEEDED]） */
    val ALL = listOf(DROP, ML, MG, G, PILL, TABLET, VIAL, SACHET)

    /**
     * Same list with AS_NEEDED appended after SACHET; ALL itself never contains it.
     */
    val MEDICINE_ALL = ALL + AS_NEEDED

    /**
     * Half steps from 0.5 to 99.5 give (99.5 − 0.5) / 0.5 + 1 = 199 choices: 0.5, 1.0, 1.5 and so
     * on.
     */
    const val STEP = 0.5
    const val MIN = 0.5
    const val MAX = 99.5

    const val DEFAULT_AMOUNT = 1.0

    /**
     * Drops count in whole numbers only, from 1 through 99.
     */
    const val DROP_MIN = 1.0
    const val DROP_MAX = 99.0
    const val DROP_STEP = 1.0

    fun isAsNeeded(unit: String): Boolean = unit == AS_NEEDED

    /**
     * 单位编码对应的 string 资源；未知编码抛出 [IllegalStateException]。
     */
    fun label(unit: String): Int =
        when (unit) {
            DROP -> R.string.tonic_unit_drop
            ML -> R.string.tonic_unit_ml
            MG -> R.string.tonic_unit_mg
            G -> R.string.tonic_unit_g
            PILL -> R.string.tonic_unit_pill
            TABLET -> R.string.tonic_unit_tablet
            VIAL -> R.string.tonic_unit_vial
            SACHET -> R.string.tonic_unit_sachet
            // AS_NEEDED resolves to a medicine record string instead of a tonic unit string.
            AS_NEEDED -> R.string.record_medicine_unit_as_needed
            else -> error("未知补剂单位")
        }
}
