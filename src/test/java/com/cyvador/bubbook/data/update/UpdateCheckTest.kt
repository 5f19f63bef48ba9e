/*
 * Serves a release manifest and an APK from a local JDK HttpServer, points UpdateKeys.URL_PROPERTY
 * at it, and checks fetchLatest, the version comparison and downloadUpdate end to end. The
 * manifest carries the hash upper-cased, yet release.sha256 must equal the lower-case form
 * sha256Hex produced, and the downloaded file must hold the served bytes.
 */
package com.cyvador.bubbook.data.update

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun newerReleaseWithUpperCaseHashDownloadsAndVerifies() = runBlocking {
        val apk = "placeholder apk".toByteArray()
        val hash = apk.inputStream().sha256Hex()
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val json = """{"versionCode":900,"versionName":"0.1.900","apkUrl":"$base/latest.apk",""" +
            """"pageUrl":"$base","sha256":"${hash.uppercase()}"}"""
        // A response length of 0 in sendResponseHeaders sends a chunked body of any size, ended
        // when the body stream is closed.
        server.createContext("/latest.json") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(json.toByteArray()) } }
        server.createContext("/latest.apk") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(apk) } }
        server.start()
        // The property sends UpdateRepository to the local server; the finally block clears it and
        // stops the server even when an assertion fails.
        System.setProperty(UpdateKeys.URL_PROPERTY, base)
        try {
            val release = UpdateRepository.fetchLatest()!!
            assertEquals(hash, release.sha256)
            // The manifest says 900, so 896 finds the release newer, while an equal 900 does not.
            assertTrue(release.isNewerRelease(896))
            assertFalse(isNewerRelease(release, 900))
            val dest = File(tmp.root, "a.apk")
            downloadUpdate(release, dest, File(tmp.root, "a.apk.part")) {}
            assertArrayEquals(apk, dest.readBytes())
        } finally {
            System.clearProperty(UpdateKeys.URL_PROPERTY)
            server.stop(0)
        }
    }
}
