package com.cyvador.bubbook.ui.trash

import com.cyvador.bubbook.data.traces.TraceEntity

/** 回收站界面数据。[ready] 区分未加载与空。 */
data class TrashUi(
    val ready: Boolean = false,
    val traces: List<TraceEntity> = emptyList(),
    /** 错误提示；null = 无。 */
    val errorMessage: String? = null,
    /** 操作进行中。 */
    val busy: Boolean = false,
)
