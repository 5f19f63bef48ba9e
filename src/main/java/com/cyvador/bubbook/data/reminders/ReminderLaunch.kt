/*
 * A single-slot holder carries a tapped notification's target to the UI. offer validates and
 * stores it, observers watch pending, and consume hands it out once. A newer offer overwrites one
 * that has not been consumed.
 */
package com.cyvador.bubbook.data.reminders

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 通知点击后待处理的提醒跳转槽：[offer] 写入（仅限 [ReminderTypes] covered 的 type），
 * 监听方通过 [pending] 观察，处理后用 [consume] 一次性取出并清空。
 */
object ReminderLaunch {
  data class Pending(val type: String, val babyId: UUID, val userId: String)

  const val EXTRA_TYPE: String = "reminder_type"
  const val EXTRA_BABY_ID: String = "reminder_baby_id"
  const val EXTRA_USER_ID: String = "reminder_user_id"

  private val _pending = MutableStateFlow<Pending?>(null)
  val pending: StateFlow<Pending?> = _pending.asStateFlow()

  fun offer(type: String, babyId: String, userId: String) {
    ReminderTypes.requireCovered(type)
    require(userId.isNotBlank()) { "提醒跳转用户为空" }
    // UUID.fromString throws IllegalArgumentException on a malformed baby id, and then nothing is
    // stored.
    _pending.value = Pending(type = type, babyId = UUID.fromString(babyId), userId = userId)
  }

  /**
   * Returns null when nothing is pending, so a repeated call after a successful one also gets
   * null.
   */
  fun consume(): Pending? {
    val current = _pending.value
    _pending.value = null
    return current
  }
}
