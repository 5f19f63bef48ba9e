/*
 * Holds the side strings stored for the last breastfeeding session.
 */
package com.cyvador.bubbook.ui.record

/** 最近一次单侧亲喂侧别：含 unknown。 */
object LastSides {
    const val UNKNOWN = "unknown"
    const val LEFT = "left"
    const val RIGHT = "right"
}
