/*
 * A mutable box holding a nullable index that can be reassigned in place.
 */
package com.cyvador.bubbook.ui.components.sketch

private class PrevIndex(var index: Int?)
