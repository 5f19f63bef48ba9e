/*
 * Picks the resolved baby, falling back to the original baby when resolution failed.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity

internal class BabyResolveSelector : suspend (BabyEntity?, BabyResolve) -> BabyEntity? {
    override suspend fun invoke(baby: BabyEntity?, resolve: BabyResolve): BabyEntity? = if (resolve.failed) baby else resolve.baby
}
