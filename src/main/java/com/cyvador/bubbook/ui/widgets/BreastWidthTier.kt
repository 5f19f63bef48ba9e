/*
 * Declares two width categories, Compact and Wide, with no logic attached.
 */
package com.cyvador.bubbook.ui.widgets

enum class BreastWidthTier { Compact, Wide }
