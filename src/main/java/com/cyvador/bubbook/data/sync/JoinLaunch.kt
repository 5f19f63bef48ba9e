/*
 * Keeps one pending join code in a process-wide StateFlow, where offer overwrites any earlier code
 * and consume takes it so it is handled once.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

object JoinLaunch {
    private val _pending = MutableStateFlow<String?>(null)
    /**
     * Reading this never clears the code.
     */
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun offer(code: String) { _pending.value = code }

    // Atomically takes the pending code and clears it.
    fun consume(): String? = _pending.getAndUpdate { null }
}
