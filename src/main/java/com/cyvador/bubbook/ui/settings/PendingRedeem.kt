package com.cyvador.bubbook.ui.settings

/** A submitted redeem: the normalized code and the email it was made with. */
data class PendingRedeem(val normalizedCode: String, val email: String)
