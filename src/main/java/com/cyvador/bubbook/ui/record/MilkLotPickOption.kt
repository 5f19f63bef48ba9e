package com.cyvador.bubbook.ui.record

/** 可选的奶批选项。*/
data class MilkLotPickOption(
    val id: String,
    /** 存放位置标签。*/
    val locationLabel: String,
    val remainingMl: Int,
    /** 保质期说明。*/
    val expiryText: String,
    val freezer: Boolean,
)
