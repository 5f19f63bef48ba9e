/*
 * Turns the baby's stored avatar path into a Compose image, or null when no bitmap loads.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

private fun loadAvatarImageBitmap(payload: ShareCardPayload): ImageBitmap? {
    return loadLocalAvatarSoftwareBitmap(payload.baby.avatarPath)?.asImageBitmap()
}
