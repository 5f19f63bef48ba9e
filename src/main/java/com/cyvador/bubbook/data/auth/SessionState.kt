/*
 * Models the observed auth lifecycle: initializing, signed out, signed in, or refresh failure.
 */
package com.cyvador.bubbook.data.auth

sealed interface SessionState {
    data object Initializing : SessionState
    data class NotAuthenticated(val isSignOut: Boolean) : SessionState
    data class Authenticated(val userId: String?) : SessionState
    data object RefreshFailure : SessionState
}
