/*
 * Exposes login status to Compose as a Boolean that starts from the current session value and then
 * follows the session flow.
 */
package com.cyvador.bubbook.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionState

/** 是否已登录：根据 AuthRepository 的 sessionStatus 收集，不依赖 NavController */
@Composable
fun rememberSignedIn(): Boolean {
    val repo = remember { AuthRepository() }
    // Seeding from the current value means the first frame, before the effect runs, already
    // reports true for an authenticated session.
    var signedIn by remember { mutableStateOf(repo.sessionStatus.value is SessionState.Authenticated) }
    // Keyed on a remembered repo, so collection starts once and is cancelled when this leaves
    // composition.
    LaunchedEffect(repo) {
        repo.sessionStatus.collect { state ->
            when (state) {
                is SessionState.Authenticated -> signedIn = true
                is SessionState.NotAuthenticated -> signedIn = false
                // 初始化中或刷新失败时保持上一次的登录状态
                SessionState.Initializing, SessionState.RefreshFailure -> Unit
            }
        }
    }
    return signedIn
}
