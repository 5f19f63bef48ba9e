package com.cyvador.bubbook.ui.checklist

import java.util.UUID

/**
 * 一条展示用清单行（已算好状态与文案）。
 */
data class ChecklistRowUi(
    val id: UUID,
    val title: String,
    /** 本周期是否已完成。 */
    val completed: Boolean,
    /** 过点未响：dueAt 已过却仍未完成。 */
    val overdue: Boolean,
    /** 此刻是否该露在首页待办卡（[ChecklistPresentation.homeCard]）。 */
    val homeVisible: Boolean,
    /** 排序锚点（epoch 毫秒）：到期时刻。 */
    val sortAt: Long,
    /** 调度种类（"daily" / "weekly" / "monthly" / "interval" / "interval_days"）。 */
    val scheduleKind: String,
    /** 调度规则一句——「每周三 · 09:00」「隔 5 小时」。 */
    val scheduleText: String,
    /** 副标题，按完成 / 过点未响 / 待办状态拼出。 */
    val subtitle: String,
    /** 备注（已去首尾空白，允许空）。 */
    val note: String,
)
