package com.cyvador.bubbook.ui.pocket

import java.util.UUID

/** 拖放落点：目标分段与位置 */
data class PackDrop(val sectionId: UUID?, val index: Int)
