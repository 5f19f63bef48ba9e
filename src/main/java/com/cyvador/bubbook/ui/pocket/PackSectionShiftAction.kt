/*
 * Binds one section to actions as an (Int) -> Unit callback. The caller's delta goes unchanged,
 * with section.id, to onShiftSection.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackSectionEntity

internal class PackSectionShiftAction(
    private val actions: PackActions,
    private val section: PackSectionEntity,
) : (Int) -> Unit {
    override fun invoke(delta: Int) = actions.onShiftSection(section.id, delta)
}
