/*
 * Abstracts reading the signed-in user id, with a suspending refresh and a suspending wait for a
 * usable id.
 */
package com.cyvador.bubbook.data.sync

/** 抽象会话读取。 */
interface SyncSession {
    fun currentUserIdOrNull(): String?

    /** 默认返回 [currentUserIdOrNull]。 */
    fun sessionUserIdOrNull(): String? = currentUserIdOrNull()

    suspend fun refreshCurrentSession()
    suspend fun awaitUsableSessionUserId(): String
}
