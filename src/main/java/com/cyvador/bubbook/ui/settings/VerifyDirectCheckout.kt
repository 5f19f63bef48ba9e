/*
 * Suspend wrapper that passes context and user id to DirectCheckout.verify and returns its
 * DirectVerify result unchanged.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context

import com.cyvador.bubbook.data.payment.DirectCheckout
import com.cyvador.bubbook.data.payment.DirectVerify

private suspend fun verifyDirectCheckout(
  checkout: DirectCheckout,
  context: Context,
  userId: String,
): DirectVerify = checkout.verify(context = context, userId = userId)
