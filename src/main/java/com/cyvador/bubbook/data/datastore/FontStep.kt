/*
 * Maps four font-size steps to Compose font scales and to the strings used to persist them.
 */
package com.cyvador.bubbook.data.datastore

import androidx.compose.ui.unit.Density

enum class FontStep { Standard, Medium, Large, Larger }

fun appFontScale(step: FontStep): Float = when (step) {
    FontStep.Standard -> 0.92f
    FontStep.Medium -> 1.00f
    FontStep.Large -> 1.15f
    FontStep.Larger -> 1.30f
}

/**
 * A null (nothing stored) falls back to Standard, and any unknown string throws
 * IllegalStateException through error.
 */
fun parseFontStep(raw: String?): FontStep = when (raw) {
    null -> FontStep.Standard
    "standard" -> FontStep.Standard
    "medium" -> FontStep.Medium
    "large" -> FontStep.Large
    "larger" -> FontStep.Larger
    else -> error("非法字号: $raw")
}

/**
 * Produces exactly the strings parseFontStep accepts, so each step survives a store-and-parse
 * round trip.
 */
fun fontStepStoredValue(step: FontStep): String = when (step) {
    FontStep.Standard -> "standard"
    FontStep.Medium -> "medium"
    FontStep.Large -> "large"
    FontStep.Larger -> "larger"
}

/** 在既有 Density 上仅替换 fontScale；density 致密比例不动。
 * 若已等于目标 scale 则返回同一实例。 */
fun densityForFontStep(base: Density, step: FontStep): Density {
    val scale = appFontScale(step)
    // For example, a base fontScale of 1.0 with Large gives a new Density(base.density, 1.15f);
    // the Float comparison is exact.
    return if (base.fontScale == scale) base else Density(base.density, scale)
}
