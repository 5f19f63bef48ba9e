/*
 * Merges each supply row of a page through engine.mergeSupply in list order; an empty page does
 * nothing.
 */
package com.cyvador.bubbook.data.sync

private class PullSuppliesMerge(private val engine: SyncEngine) : suspend (List<CloudHouseholdSupplyDto>) -> Unit {
    override suspend operator fun invoke(page: List<CloudHouseholdSupplyDto>) {
        for (r in page) engine.mergeSupply(r)
    }
}
