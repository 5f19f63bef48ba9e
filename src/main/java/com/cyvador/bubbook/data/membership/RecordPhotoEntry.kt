package com.cyvador.bubbook.data.membership

/**
 * 记录照片录入入口的总闸。
 */
object RecordPhotoEntry {
    /** 录入入口总开关。`false` = 用户看不到添加/查看照片入口；`true` = 入口可见。 */
    const val enabled: Boolean = false
}
