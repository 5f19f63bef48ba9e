/*
 * Pairs the bound baby with a widget-access decision for the bottle widget, built from the premium
 * flag and the set of preferred bindings. The watched binding passes through unchanged.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.membership.MembershipAccess
import java.util.Locale
import kotlin.Triple

private class BottleAccessGate(
    val key: BottleWatchKey
) : suspend (BabyEntity?, Boolean, Set<String>) -> Triple<BabyEntity?, Boolean, String> {
    override suspend fun invoke(
        entity: BabyEntity?,
        access: Boolean,
        preferred: Set<String>
    ): Triple<BabyEntity?, Boolean, String> {
        // The binding is lowercased with Locale.ROOT before lookup, so a preferred entry matches
        // only if it is already lowercase.
        val canUseWidgets = MembershipAccess.canUseWidgets(
            access,
            preferred.contains(
                key.binding.lowercase(Locale.ROOT)
            )
        )
        return Triple(entity, canUseWidgets, key.binding)
    }
}
