package com.cyvador.bubbook.data.payment

/**
 * The outcome of a start-subscribe attempt.
 *
 * It carries no credential material: a [Failed] message is suitable for UI copy only.
 */
sealed class PaymentResult {
    /** The user completed the flow and the entitlement was granted. */
    data object Granted : PaymentResult()
    /** The user dismissed the flow. */
    data object Cancelled : PaymentResult()
    /** The flow could not complete; carries a displayable message. */
    data class Failed(val message: String) : PaymentResult()
}
