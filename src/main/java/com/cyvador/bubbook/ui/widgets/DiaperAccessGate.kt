/*
 * Gates the diaper widget the same way as the bottle gate. It pairs the baby with the membership
 * decision and passes the watched binding through.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.membership.MembershipAccess
import kotlin.Triple

private class DiaperAccessGate(
    val key: BottleWatchKey,
) : suspend (BabyEntity?, Boolean, Set<String>) -> Triple<BabyEntity?, Boolean, String> {
    override suspend fun invoke(
        baby: BabyEntity?,
        hasPremiumAccess: Boolean,
        preferred: Set<String>,
    ): Triple<BabyEntity?, Boolean, String> {
        // Kotlin's argumentless lowercase() uses the invariant locale, so the lookup matches the
        // bottle gate's Locale.ROOT comparison.
        return Triple(
            baby,
            MembershipAccess.canUseWidgets(
                hasPremiumAccess,
                preferred.contains(key.binding.lowercase()),
            ),
            key.binding,
        )
    }
}
