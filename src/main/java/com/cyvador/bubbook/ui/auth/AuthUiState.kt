package com.cyvador.bubbook.ui.auth

import android.util.Patterns
import com.cyvador.bubbook.ui.navigation.Routes

/** What the auth screen shows; [error] and [message] are the error and info lines. */
data class AuthUiState(
    val mode: AuthMode = AuthMode.Login,
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val agreed: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val resetSentEmail: String? = null,
    val resetCooldownSec: Int = 0,
    val loggingOut: Boolean = false,
)

/** The `mode` route argument: "register" opens Register, anything else Login. */
fun authModeFromRouteArg(arg: String?): AuthMode =
    if (arg == Routes.AUTH_MODE_REGISTER) AuthMode.Register else AuthMode.Login

fun isValidAuthEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
