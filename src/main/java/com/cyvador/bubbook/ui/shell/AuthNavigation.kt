/*
 * Suspend block that does nothing while signedIn is false. Once signed in, it asks
 * authDestinationAfterSignIn for a target, using nextArg and whether JoinLaunch holds a pending
 * value.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.sync.JoinLaunch
import com.cyvador.bubbook.ui.navigation.authDestinationAfterSignIn
import kotlinx.coroutines.CoroutineScope

/** 登录后导航：有目标（authDestinationAfterSignIn）时跳转并替换认证页，否则 pop 返回。 */
internal class AuthNavigation(
    val nextArg: String?,
    val navController: NavHostController,
    val signedIn: State<Boolean>,
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (signedIn.value) {
            val joinPending = JoinLaunch.pending.value != null
            val next = authDestinationAfterSignIn(nextArg, joinPending)
            if (next != null) {
                navController.navigate(next) {
                    // Removing the auth route inclusively stops Back from reopening the sign-in
                    // form, and launchSingleTop avoids stacking a duplicate target.
                    popUpTo("auth?mode={mode}&next={next}") { inclusive = true }
                    launchSingleTop = true
                }
            } else {
                navController.popBackStack()
            }
        }
    }
}
