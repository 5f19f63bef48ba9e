package com.cyvador.bubbook.data.pack

/**
 * 出门包内容按清单分组：
 * [ungrouped] = 不属于任何清单的物品；
 * [groups] = 各清单及其物品。
 */
data class PackGrouped(
    val ungrouped: List<PackItemEntity>,
    val groups: List<PackSectionGroup>
)
