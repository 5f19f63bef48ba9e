/*
 * The relation a parent picks when creating or joining a baby: one of two fixed labels, or a
 * custom text under Other.
 */
package com.cyvador.bubbook.ui.babies

enum class RelationChoice { Mom, Dad, Other }
