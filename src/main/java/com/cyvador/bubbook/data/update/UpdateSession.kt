/*
 * Process-wide state of the self-update: the service, the install receiver and the settings screen
 * write it, and the screens collect it.
 */
package com.cyvador.bubbook.data.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateSession {
    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    fun set(status: UpdateStatus) {
        _status.value = status
    }

    fun idle() = set(UpdateStatus.Idle)

    fun failed(message: String) = set(UpdateStatus.Failed(message))
}
