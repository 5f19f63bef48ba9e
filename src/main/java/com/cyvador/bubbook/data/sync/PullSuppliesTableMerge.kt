/*
 * Wraps a supplies page merge so that ensureSyncSession runs on the engine immediately before and
 * after the given merge function.
 */
package com.cyvador.bubbook.data.sync

private class PullSuppliesTableMerge(private val engine: SyncEngine,
    private val merge: suspend (List<CloudHouseholdSupplyDto>) -> Unit) : suspend (List<CloudHouseholdSupplyDto>) -> Unit {
    override suspend operator fun invoke(page: List<CloudHouseholdSupplyDto>) {
        engine.ensureSyncSession()
        merge(page)
        engine.ensureSyncSession()
    }
}
