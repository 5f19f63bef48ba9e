package com.cyvador.bubbook.ui.auth

/** Which step of the auth flow is shown. */
enum class AuthMode { Login, Register, Reset }
