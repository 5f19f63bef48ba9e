/*
 * Hides the refresh toast after waiting, resetting both its text and its action.
 */
package com.cyvador.bubbook.ui.home

import kotlinx.coroutines.delay

/** Clears the refresh toast after a delay; longer when an action is shown. */
internal suspend fun HomeViewModel.clearRefreshToastAfterDelay(action: RefreshToastAction) {
    // An action doubles the wait to 4000 ms.
    val delayMs = if (action == RefreshToastAction.None) 2000L else 4000L
    delay(delayMs)
    _refreshToast.value = null
    _refreshToastAction.value = RefreshToastAction.None
}
