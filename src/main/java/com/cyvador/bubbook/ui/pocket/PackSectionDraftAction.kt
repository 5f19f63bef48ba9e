/*
 * Binds one section to actions as a plain () -> Unit callback. Each call passes section.id to
 * onSectionDraft.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackSectionEntity

internal class PackSectionDraftAction(
    private val actions: PackActions,
    private val section: PackSectionEntity,
) : () -> Unit {
    override fun invoke() = actions.onSectionDraft(section.id)
}
