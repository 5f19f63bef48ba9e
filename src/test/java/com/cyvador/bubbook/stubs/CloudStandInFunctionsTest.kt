/*
 * Calls CloudStandIn's edge functions and release files the way the app does: the alipay-nowpay
 * price, consult and verify actions through postFunction, parsed by AlipayNowPayWire, then the
 * font download link, and the latest.json manifest checked against its APK. The price request uses
 * the anon key as its bearer, while consult and verify send the signed-in user's access token.
 */
package com.cyvador.bubbook.stubs

import com.cyvador.bubbook.data.payment.AlipayNowPayWire
import com.cyvador.bubbook.data.payment.DirectConsult
import com.cyvador.bubbook.data.payment.DirectPrice
import com.cyvador.bubbook.data.payment.DirectVerify
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.data.supabase.SupabaseProvider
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
    @Before fun start() { appOnStandIn() }
    @After fun stop() = leaveStandIn()

    @Test
    fun billingAnswersUnpaidAndFontLinksNeedMembership() = runBlocking {
        signInAs("mum@family.example")
        val token = SupabaseProvider.client.auth.currentAccessTokenOrNull()!!
        val (priceCode, priceBody) = postFunction("alipay-nowpay", SupabaseProvider.anonKey, """{"action":"price"}""")
        // The price action's status and body parse to a ready price.
        assertEquals(DirectPrice.Ready("¥30"), AlipayNowPayWire.parsePrice(priceCode, priceBody))
        val (consultCode, consultBody) = postFunction("alipay-nowpay", token, """{"action":"consult"}""")
        // For an unpaid user consult asks for a purchase, and its purchase URL starts with the
        // host's own base URL.
        val consult = AlipayNowPayWire.parseConsult(consultCode, consultBody) as DirectConsult.PurchaseRequired
        assertTrue(consult.purchaseUrl!!.startsWith(CloudStandIn.baseUrl))
        val (verifyCode, verifyBody) = postFunction("alipay-nowpay", token, """{"action":"verify"}""")
        // With no payment made, verify stays Pending.
        assertEquals(DirectVerify.Pending, AlipayNowPayWire.parseVerify(verifyCode, verifyBody))

        // Without membership fontDownloadLink fails, and the whole error text is compared, not a
        // substring.
        assertEquals("需要开通会员才能下载手写字体", failure { SupabaseBackend.fontDownloadLink("wenkai", "cn") })

        val release = Json.decodeFromString(LatestRelease.serializer(), URI("${CloudStandIn.baseUrl}/latest.json").toURL().readText())
        val apk = URI(release.apkUrl).toURL().readBytes()
        // The manifest's sha256 must equal the lower-case hex of the APK's SHA-256 digest, built
        // byte by byte with %02x.
        assertEquals(release.sha256, MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
    }
}
