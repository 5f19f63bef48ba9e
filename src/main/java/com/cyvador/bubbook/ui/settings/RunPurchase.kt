/*
 * Wraps MembershipCheckout.startPurchase so that callers see a failed purchase as a thrown
 * exception.
 */
package com.cyvador.bubbook.ui.settings

import android.app.Activity

import com.cyvador.bubbook.data.payment.PaymentResult

/**
 * Runs one purchase. Granted and Cancelled finish silently; a failure
 * is raised as an error carrying its message.
 */
private suspend fun runPurchase(activity: Activity, productId: String) {
  when (val result = MembershipCheckout.startPurchase(activity, productId)) {
    // Granted and Cancelled both just return, so a caller can't tell them apart; Failed throws
    // IllegalStateException through error().
    PaymentResult.Granted, PaymentResult.Cancelled -> Unit
    is PaymentResult.Failed -> error(result.message)
  }
}
