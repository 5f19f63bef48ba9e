/*
 * Turns on the dev membership flag for one user through MembershipCheckout.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context

private suspend fun grantDevMembership(
  context: Context,
  userId: String,
) {
  MembershipCheckout.setDevMembership(context = context, userId = userId, member = true)
}
