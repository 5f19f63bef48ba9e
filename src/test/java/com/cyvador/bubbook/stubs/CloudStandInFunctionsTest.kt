package com.cyvador.bubbook.stubs

import com.cyvador.bubbook.data.payment.AlipayNowPayWire
import com.cyvador.bubbook.data.payment.DirectConsult
import com.cyvador.bubbook.data.payment.DirectPrice
import com.cyvador.bubbook.data.payment.DirectVerify
import com.cyvador.bubbook.data.update.LatestRelease
import io.github.jan.supabase.auth.auth
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudStandInFunctionsTest {
    @Before fun start() { CloudStandIn.start() }
    @After fun stop() { CloudStandIn.stop() }

    @Test
    fun billingAnswersUnpaidAndFontLinksNeedMembership() = runBlocking {
        val token = signedUp("mum@family.example").auth.currentAccessTokenOrNull()!!
        val (priceCode, priceBody) = postFunction("alipay-nowpay", CloudStandIn.ANON_KEY, """{"action":"price"}""")
        assertEquals(DirectPrice.Ready("¥30"), AlipayNowPayWire.parsePrice(priceCode, priceBody))
        val (consultCode, consultBody) = postFunction("alipay-nowpay", token, """{"action":"consult"}""")
        val consult = AlipayNowPayWire.parseConsult(consultCode, consultBody) as DirectConsult.PurchaseRequired
        assertTrue(consult.purchaseUrl!!.startsWith(CloudStandIn.baseUrl))
        val (verifyCode, verifyBody) = postFunction("alipay-nowpay", token, """{"action":"verify"}""")
        assertEquals(DirectVerify.Pending, AlipayNowPayWire.parseVerify(verifyCode, verifyBody))

        // SupabaseBackend.fontDownloadLink maps 403 to "membership required", 401 to "signed out".
        assertEquals(403, postFunction("font-download-url", token, """{"fontId":"wenkai","channel":"cn"}""").first)
        assertEquals(401, postFunction("font-download-url", CloudStandIn.ANON_KEY, """{"fontId":"wenkai","channel":"cn"}""").first)

        val release = Json.decodeFromString(LatestRelease.serializer(), URI("${CloudStandIn.baseUrl}/latest.json").toURL().readText())
        val apk = URI(release.apkUrl).toURL().readBytes()
        assertEquals(release.sha256, MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
    }
}
