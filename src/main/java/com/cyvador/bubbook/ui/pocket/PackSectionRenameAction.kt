/*
 * Binds one section to actions as a plain () -> Unit callback. Each call passes section.id to
 * onRenameSection.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackSectionEntity

internal class PackSectionRenameAction(
    private val actions: PackActions,
    private val section: PackSectionEntity,
) : () -> Unit {
    override fun invoke() = actions.onRenameSection(section.id)
}
