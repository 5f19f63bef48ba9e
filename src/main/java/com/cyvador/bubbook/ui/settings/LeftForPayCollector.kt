/*
 * Reacts to flow emissions by clearing the left-for-pay flag and running the check callback, but
 * only once the return marker is consumed.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

private class LeftForPayCollector(
  private val leftForPay: MutableState<Boolean>,
  private val checkNow: State<() -> Unit>,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // Only react when the return-from-payment marker was actually set.
    if (MembershipReturnLaunch.consume()) {
      leftForPay.value = false
      // The lambda is read from checkNow when emit runs, so the newest callback is the one
      // invoked.
      checkNow.value()
    }
  }
}
