/*
 * Checks that ShareCode.parseQrOrCode finds the generated code inside a lowercased QR payload, a
 * join link and a hyphen-split invite link. A link with another path and a four-character code
 * both give null.
 */
package com.cyvador.bubbook.data.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShareCodeTest {
    @Test
    fun joinLinksAndBareCodesParseToTheSameCode() {
        val code = ShareCode.generate()
        assertEquals(code, ShareCode.parseQrOrCode(ShareCode.qrPayload(code.lowercase())))
        assertEquals(code, ShareCode.parseQrOrCode("babydaily://join?code=$code"))
        assertEquals(code, ShareCode.parseQrOrCode("https://invite.example/invite?code=${code.take(4)}-${code.drop(4)}"))
        assertNull(ShareCode.parseQrOrCode("bubbook://other?code=$code"))
        assertNull(ShareCode.parseQrOrCode("ABC0"))
    }
}
