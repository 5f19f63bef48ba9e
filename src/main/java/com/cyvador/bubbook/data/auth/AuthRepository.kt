/*
 * The app's door to Supabase Auth: the session state as the app models it, the signed-in user's
 * id and email, a usable (refreshed when stale) session, email sign-in, sign-up, password reset,
 * sign-out, password change and account deletion. Every instance reads the one client of
 * SupabaseProvider; token refreshes of all instances share one SessionRefreshGate.
 */
package com.cyvador.bubbook.data.auth

import android.content.Context
import com.cyvador.bubbook.data.supabase.SupabaseProvider
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class AuthRepository {
    private val auth: Auth get() = SupabaseProvider.client.auth

    val sessionStatus: StateFlow<SessionState> = MappedSessionState(auth.sessionStatus)

    fun currentUserIdOrNull(): String? = auth.currentUserOrNull()?.id

    fun currentEmailOrNull(): String? = auth.currentUserOrNull()?.email

    fun sessionUserIdOrNull(): String? = auth.currentSessionOrNull()?.user?.id

    fun hasSession(): Boolean = auth.currentSessionOrNull() != null

    /** The signed-in user's id once the session is usable (refreshed if it is about to expire); null when signed out. */
    suspend fun awaitUsableSessionUserId(): String? {
        auth.awaitInitialization()
        return resolveUsableSession(
            status = auth.sessionStatus.value,
            reloadFromStorage = {
                auth.loadFromStorage()
                auth.sessionStatus.value
            },
            currentOrNull = { auth.currentSessionOrNull() },
            refreshIfStale = { session ->
                refreshGate.refreshIfStale(
                    initial = session,
                    readCurrent = { auth.currentSessionOrNull() },
                    expiresAtMs = { it.expiresAt.toEpochMilliseconds() },
                ) { auth.refreshCurrentSession() }
            },
        )?.user?.id
    }

    /** The user id a sync may run for, or null when there is no usable session. */
    suspend fun syncableUserId(): String? = try {
        awaitUsableSessionUserId()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    suspend fun signIn(email: String, password: String) {
        auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    /** True when the sign-up left a session (no email confirmation needed). */
    suspend fun signUp(email: String, password: String): Boolean {
        auth.signUpWith(Email) {
            this.email = email
            this.password = password
        }
        return auth.currentSessionOrNull() != null
    }

    suspend fun resetPassword(email: String) {
        auth.resetPasswordForEmail(email)
    }

    suspend fun signOut() {
        auth.signOut()
    }

    /** Confirms [current] by signing in again, then sets [new]. */
    suspend fun updatePassword(current: String, new: String) {
        val email = currentEmailOrNull() ?: error("未登录")
        signIn(email, current)
        auth.updateUser { password = new }
    }

    /**
     * Deletes the signed-in account through the `delete-account` edge function. The user id is
     * marked pending first; a 401 on a retry after an unknown outcome means it is already gone.
     */
    suspend fun deleteAccount(context: Context) {
        awaitUsableSessionUserId() ?: throw IOException("未登录")
        val session = auth.currentSessionOrNull() ?: throw IOException("未登录")
        val userId = session.user?.id ?: throw IOException("未登录")
        val retryAfterUnknown = AccountDeletionMarker.pendingUserId(context) == userId
        AccountDeletionMarker.markPending(context, userId)
        val code = withContext(Dispatchers.IO) {
            val connection = URI("${SupabaseProvider.baseUrl}$DELETE_FUNCTION").toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("apikey", SupabaseProvider.anonKey)
                connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
        when (deletionOutcome(code, retryAfterUnknown)) {
            DeletionOutcome.Deleted, DeletionOutcome.AlreadyDeleted -> auth.clearSession()
            DeletionOutcome.Failed -> throw IOException("注销失败（$code）")
        }
    }

    private companion object {
        const val DELETE_FUNCTION = "/functions/v1/delete-account"
        val refreshGate = SessionRefreshGate()
    }
}
