/*
 * The four categories a ChangelogItem can be tagged with through its type field.
 */
package com.cyvador.bubbook.data.update

enum class ChangelogKind {
    Feat,
    Improve,
    Fix,
    Note,
}
