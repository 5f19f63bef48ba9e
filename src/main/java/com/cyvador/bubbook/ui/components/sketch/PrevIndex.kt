/*
 * A mutable box holding a nullable index that can be reassigned in place.
 */
package com.cyvador.bubbook.ui.components.sketch

internal class PrevIndex(var index: Int?)
