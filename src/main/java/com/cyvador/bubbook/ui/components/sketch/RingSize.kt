/*
 * Enum of three ring sizes: Mini, Pair and Big.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class RingSize { Mini, Pair, Big }
