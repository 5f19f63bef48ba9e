/*
 * Runs the given supplies merge between two ensureSyncSession calls, so the session is checked
 * both before a page is written and afterwards.
 */
package com.cyvador.bubbook.data.sync

private class PullSuppliesDefaultTableMerge(private val engine: SyncEngine,
    private val merge: suspend (List<CloudHouseholdSupplyDto>) -> Unit) : suspend (List<CloudHouseholdSupplyDto>) -> Unit {
    override suspend operator fun invoke(page: List<CloudHouseholdSupplyDto>) {
        engine.ensureSyncSession()
        merge(page)
        engine.ensureSyncSession()
    }
}
