/*
 * Which caption a rhythm date shows. Only Date uses month and day.
 */
package com.cyvador.bubbook.ui.home

enum class RhythmCaptionKind {
    /** 今天。 */
    Today,
    /** 昨天。 */
    Yesterday,
    /** 更早的日期，显示月/日。 */
    Date,
}
