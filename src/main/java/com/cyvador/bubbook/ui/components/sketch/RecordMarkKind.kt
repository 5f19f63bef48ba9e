/*
 * Three record mark kinds: Jaundice, First and Diary.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class RecordMarkKind {
    Jaundice,
    First,
    Diary,
}
