package com.cyvador.bubbook.ui.record

/**
 * 「放弃这条记录？」离开守卫的快照：备注、照片与内容签名，只用于判脏。
 */
internal data class FormLeaveSnapshot(
    val note: String,
    val photo: String,
    val content: String,
    // 进行中计时时比较用的内容签名，默认同 content。
    val liveSafeContent: String = content,
)
