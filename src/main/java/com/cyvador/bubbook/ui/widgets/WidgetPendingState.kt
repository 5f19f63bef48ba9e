package com.cyvador.bubbook.ui.widgets

import java.util.UUID

/**
 * Holds a widget's pending entry with an expiry time and a random id; it counts as live only
 * before untilMs and for the same babyId and base.
 */
data class WidgetPendingState(
  val babyId: String,
  val base: String,
  val type: String,
  val ml: Int?,
  val untilMs: Long,
  val id: String = UUID.randomUUID().toString(),
) {
  /** isActive 依赖 baby 与当前 state 匹配 + 未超时；任何条件不满足立即视为 idle */
  fun isActive(
    nowMs: Long,
    babyId: String?,
    base: String,
  ): Boolean = nowMs < untilMs && this.babyId == babyId && this.base == base
}
