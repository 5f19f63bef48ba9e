/*
 * A mutable box holding a current string that can be reassigned in place.
 */
package com.cyvador.bubbook.ui.components.sketch

internal class PrevText(var current: String)
