/*
 * Distinguishes hour from minute selection, usable only within this file.
 */
package com.cyvador.bubbook.ui.components.clock

internal enum class ClockMode { Hour, Minute }
