/*
 * Binds one section to actions as a plain () -> Unit callback. Each call forwards section.id to
 * onToggleCollapse.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackSectionEntity

/** 切换分区的折叠状态。 */
internal class PackSectionCollapseToggle(
    private val actions: PackActions,
    private val section: PackSectionEntity,
) : () -> Unit {
    override fun invoke() = actions.onToggleCollapse(section.id)
}
