/*
 * Declares three named tone values that carry no fields or behaviour.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class CapsuleTone { Dashed, Picked, Warm }
