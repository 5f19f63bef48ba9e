/*
 * The production SyncSession: reads the signed-in user through AuthRepository and refreshes the
 * token through the shared Supabase client.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.supabase.SupabaseProvider
import io.github.jan.supabase.auth.auth

class AuthSyncSession(
    private val repository: AuthRepository = AuthRepository(),
) : SyncSession {
    override fun currentUserIdOrNull(): String? = repository.currentUserIdOrNull()

    override fun sessionUserIdOrNull(): String? = repository.sessionUserIdOrNull()

    override suspend fun refreshCurrentSession() {
        SupabaseProvider.client.auth.refreshCurrentSession()
    }

    /** A signed-out or unusable session fails with a "not authenticated" error (the login banner). */
    override suspend fun awaitUsableSessionUserId(): String =
        repository.awaitUsableSessionUserId() ?: error("not authenticated")
}
