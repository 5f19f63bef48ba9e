package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/** 疫苗：第 [doseNumber] 剂，共 [totalDoses] 剂 */
@Serializable
data class VaccineRecordData(
    val vaccineName: String,
    val doseNumber: Int,       // 当前是第几剂
    val totalDoses: Int,       // 疫苗一共几剂
    val administeredAt: Long,  // 注射时间
) : RecordData
