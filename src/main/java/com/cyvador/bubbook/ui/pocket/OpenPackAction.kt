/*
 * Wraps opening a pack as a no-argument callback that passes the pack id as a string.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackEntity

private class OpenPackAction(
    private val onOpenPack: (String) -> Unit,
    private val pack: PackEntity,
) : () -> Unit {
    override fun invoke() {
        onOpenPack(pack.id.toString())
    }
}
