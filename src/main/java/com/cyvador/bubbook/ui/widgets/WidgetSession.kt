/*
 * Decides whether the widget should treat the user as signed in, combining the live auth session
 * state with the cached user id.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context

import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.datastore.BabyDataStore

import kotlinx.coroutines.flow.first

object WidgetSession {
  suspend fun signedIn(context: Context): Boolean {
    // first() suspends until the session flow emits once.
    val status = AuthRepository().sessionStatus.first()
    val cachedUserId = BabyDataStore.getCurrentUserId(context)
    return signedIn(status, cachedUserId)
  }

  fun signedIn(
    status: SessionState,
    cachedUserId: String?,
  ): Boolean =
    when (status) {
      is SessionState.Authenticated -> true
      is SessionState.NotAuthenticated -> false
      // In these two states the cached id decides, so RefreshFailure with a cached "u1" gives
      // true, while a null or blank id gives false.
      SessionState.Initializing, SessionState.RefreshFailure ->
        !cachedUserId.isNullOrBlank()
    }
}
