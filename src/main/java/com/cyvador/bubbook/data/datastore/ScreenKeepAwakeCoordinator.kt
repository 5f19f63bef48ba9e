/*
 * Tracks keep-awake requests by token: awake while any token is registered. Methods synchronise on
 * the instance and return the new state.
 */
package com.cyvador.bubbook.data.datastore

class ScreenKeepAwakeCoordinator {
    private val activeTokens = LinkedHashSet<Any>()

    @Synchronized
    fun isAwake(): Boolean = activeTokens.isNotEmpty()

    @Synchronized
    fun setActive(token: Any, active: Boolean): Boolean {
        // Set semantics: a token counts once, and one release clears it.
        if (active) activeTokens.add(token) else activeTokens.remove(token)
        return activeTokens.isNotEmpty()
    }

    @Synchronized
    fun release(token: Any): Boolean {
        activeTokens.remove(token)
        return activeTokens.isNotEmpty()
    }
}
