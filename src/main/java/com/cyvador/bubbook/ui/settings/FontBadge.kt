/*
 * Badge states for a custom-font row; only Downloading and Size carry data, while the other four
 * are payload-free singletons.
 */
package com.cyvador.bubbook.ui.settings

/**
 * 自定义字体行的右侧徽章状态。
 *
 * - [Downloading]：下载中，[Downloading.progress] 为进度。
 * - [Size]：显示总大小 [Size.bytes]。
 * - [InUse]：当前生效。
 */
sealed interface FontBadge {
    data object None : FontBadge
    data object Member : FontBadge
    data class Downloading(val progress: Float) : FontBadge
    data class Size(val bytes: Long) : FontBadge
    data object Downloaded : FontBadge
    data object InUse : FontBadge
}
