/*
 * Data-class equality makes two keys differ when sign-in, binding or user changes.
 */
package com.cyvador.bubbook.ui.widgets

data class BottleWatchKey(
    val signedIn: Boolean,
    val binding: String?,
    val userId: String?,
)
