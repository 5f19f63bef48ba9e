/*
 * Round-trips a share code through a QR image: the payload is drawn as a 240 px bitmap, flattened
 * to one luminance byte per pixel, and must decode back to the same payload.
 */
package com.cyvador.bubbook.ui.babies

import android.app.Application
import android.graphics.Color
import com.cyvador.bubbook.data.sync.ShareCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrCodeSupportTest {
    @Test
    fun shareCodeQrDecodesFromItsLuminancePlane() {
        val payload = ShareCode.qrPayload("ABCD2345")
        val bitmap = QrCodeSupport.generateQrBitmap(payload, 240)
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // Pure black becomes 0 and every other pixel 255, giving the single-plane input
        // decodeQrFromYuv reads.
        val luma = ByteArray(w * h) { i -> if (pixels[i] == Color.BLACK) 0 else 255.toByte() }
        assertEquals(payload, QrCodeSupport.decodeQrFromYuv(luma, w, h))
    }
}
