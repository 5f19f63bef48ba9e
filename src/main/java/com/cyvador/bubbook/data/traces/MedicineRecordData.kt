/*
 * Holds a serializable medicine record; construction rejects any amount when unit is asneeded, but
 * other units may be built without a dose.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/**
 * 用药记录。`unit == "asneeded"`（适量用药）时不允许填写剂量。
 */
@Serializable
data class MedicineRecordData(
    val medicineName: String,
    val time: Long,
    val unit: String = "",
    /** unit 不为 asneeded 时保存前必须为正有限数 */
    val amount: Double? = null,
) : RecordData {
    init {
        if (unit == "asneeded") {
            require(amount == null) { "适量用药不能填写数字" }
        }
    }

    /**
     * Before saving, null, NaN, infinite, zero or negative amounts throw; asneeded returns early.
     */
    internal fun requireDoseForSave() {
        if (unit == "asneeded") return
        val v = amount
        require(v != null && v.isFinite() && v > 0.0) { "用药剂量须为有效的正数" }
    }
}
