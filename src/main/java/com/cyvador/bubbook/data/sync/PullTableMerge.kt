/*
 * Generic wrapper that brackets any page merge with ensureSyncSession calls on the engine, before
 * and after the merge runs.
 */
package com.cyvador.bubbook.data.sync

private class PullTableMerge<T>(private val engine: SyncEngine,
    private val merge: suspend (List<T>) -> Unit) : suspend (List<T>) -> Unit {
    override suspend operator fun invoke(page: List<T>) {
        engine.ensureSyncSession()
        merge(page)
        engine.ensureSyncSession()
    }
}
