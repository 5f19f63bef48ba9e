/*
 * Bundles the milk and sleep bands with flags that control what is drawn.
 */
package com.cyvador.bubbook.ui.stats

data class StatsReferences(
    val milk: StatsReferenceBand?,
    val sleep: StatsReferenceBand?,
    /** When true, [milkForChart] is null and the 奶量参考带 is hidden. */
    val hasBreastfeeding: Boolean = false,
    /** 个性化设置已关闭且当前有参考值时显示重新开启入口. */
    val showReopen: Boolean = false,
) {
    val milkForChart: StatsReferenceBand?
        get() = milk.takeUnless { hasBreastfeeding }

    /**
     * The emptiness check is needed because all() on an empty list returns true, so two null bands
     * would otherwise count as custom.
     */
    val allCustom: Boolean
        get() = listOfNotNull(milk, sleep).all { it.isCustom } && listOfNotNull(milk, sleep).isNotEmpty()
}
