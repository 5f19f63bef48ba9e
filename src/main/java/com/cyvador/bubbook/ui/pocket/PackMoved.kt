package com.cyvador.bubbook.ui.pocket

/** 出门包移动的结果，带目标分段名。 */
data class PackMoved(val sectionName: String?)
