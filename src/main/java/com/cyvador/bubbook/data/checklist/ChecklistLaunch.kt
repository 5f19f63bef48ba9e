/*
 * Holds at most one pending request to open a checklist for a baby and user, exposed as a
 * StateFlow. offer replaces any earlier request, and consume returns the current one and clears
 * it.
 */
package com.cyvador.bubbook.data.checklist

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 待打开清单的请求（对应宝宝 & 账号），取走一次后清空。 */
object ChecklistLaunch {
    const val EXTRA_OPEN = "open_checklist"
    const val EXTRA_BABY_ID = "checklist_baby_id"
    const val EXTRA_USER_ID = "checklist_user_id"

    data class Pending(val babyId: UUID, val userId: String)

    private val _pending = MutableStateFlow<Pending?>(null)
    val pending: StateFlow<Pending?> = _pending.asStateFlow()

    fun offer(babyId: String, userId: String) {
        require(userId.isNotBlank()) { "清单跳转用户为空" }
        /**
         * A malformed baby id makes UUID.fromString throw, leaving the earlier request in place.
         */
        _pending.value = Pending(UUID.fromString(babyId), userId)
    }

    fun consume(): Pending? = _pending.value.also { _pending.value = null }
}
