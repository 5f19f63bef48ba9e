/*
 * STAND-IN, NOT THE REAL BACKEND: the cloud stand-in's files and functions (see CloudStandIn.kt).
 * Storage for the app's four buckets (upload with x-upsert, authenticated download, delete with
 * 404 when already gone; a baby's objects belong to its family, diagnostics to their sender); the
 * edge functions `alipay-nowpay` (billing: always unpaid, since no payment can be taken here) and
 * `font-download-url` (fonts are a member perk); and the plain files the placeholder hosts point
 * at: the update check's latest.json and APK, and the remote config JSON.
 */
package com.cyvador.bubbook.stubs

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

internal class StandInFiles(private val backend: StandInBackend) {
    private class StoredObject(val bytes: ByteArray, val contentType: String, val owner: String?)

    /** "bucket/key" -> object. */
    private val objects = LinkedHashMap<String, StoredObject>()

    /** Checkout orders opened by `consult`, by user; none is ever paid. */
    private val orders = LinkedHashMap<String, String>()

    fun storage(req: Req, path: String): Res {
        val caller = backend.caller(req)
        if (caller is Caller.Refused) return storageError(401, "Unauthorized", "invalid token")
        val user = (caller as? Caller.User)?.user?.id
        val parts = path.split('/')
        val authenticated = parts.getOrNull(1) == "authenticated"
        val bucket = parts.getOrNull(if (authenticated) 2 else 1) ?: return storageError(400, "InvalidRequest", "bucket missing")
        if (parts[0] != "object" || bucket !in BUCKETS) return storageError(404, "Bucket not found", "Bucket not found")
        val key = parts.drop(if (authenticated) 3 else 2).joinToString("/")
        return when {
            req.method == "GET" && authenticated -> {
                val stored = objects["$bucket/$key"]?.takeIf { mayRead(user, bucket, key, it) }
                    ?: return storageError(404, "not_found", "Object not found")
                Res(200, stored.bytes, stored.contentType)
            }
            (req.method == "POST" || req.method == "PUT") && !authenticated -> {
                if (key.isEmpty() || !mayWrite(user, bucket, key)) return storageError(403, "Unauthorized", "new row violates row-level security policy")
                val upsert = req.header("x-upsert") == "true"
                if (!upsert && "$bucket/$key" in objects) return storageError(409, "Duplicate", "The resource already exists")
                objects["$bucket/$key"] = StoredObject(req.body, req.header("Content-Type") ?: "application/octet-stream", user)
                json(200, buildJsonObject { put("Id", newId()); put("Key", "$bucket/$key") })
            }
            req.method == "DELETE" && key.isEmpty() -> {
                val keys = req.jsonObject["prefixes"]?.jsonArray?.mapNotNull { it.text }.orEmpty()
                val gone = keys.filter { k -> objects["$bucket/$k"]?.let { mayRead(user, bucket, k, it) && mayWrite(user, bucket, k) } == true }
                if (gone.isEmpty()) return storageError(404, "not_found", "Object not found")
                gone.forEach { objects.remove("$bucket/$it") }
                json(200, JsonArray(gone.map { buildJsonObject { put("name", it); put("bucket_id", bucket) } }))
            }
            else -> storageError(400, "InvalidRequest", "unsupported storage call ${req.method} $path")
        }
    }

    /** Baby buckets: `{babyId}/...`, the baby's family. Diagnostics: `{userId}/...` by that user, `anon/...` by anyone with the key. */
    private fun mayWrite(user: String?, bucket: String, key: String): Boolean {
        val first = key.substringBefore('/')
        return if (bucket == "diagnostics") first == "anon" || (user != null && first == user)
        else user != null && backend.rest.isMember(user, first)
    }

    private fun mayRead(user: String?, bucket: String, key: String, stored: StoredObject): Boolean =
        if (bucket == "diagnostics") user != null && stored.owner == user else mayWrite(user, bucket, key)

    fun function(req: Req, name: String): Res {
        val user = (backend.caller(req) as? Caller.User)?.user
        val body = req.jsonObject
        return when (name) {
            "alipay-nowpay" -> when (body["action"].text) {
                "price" -> json(200, buildJsonObject { put("available", true); put("price", MEMBERSHIP_PRICE_YUAN) })
                "consult" -> when {
                    user == null -> fnError(401, "unauthorized")
                    user.member -> json(200, buildJsonObject { put("status", "already_member") })
                    else -> {
                        val order = orders.getOrPut(user.id) { newId() }
                        json(200, buildJsonObject {
                            put("status", "purchase_required"); put("price", MEMBERSHIP_PRICE_YUAN)
                            put("purchaseUrl", "${CloudStandIn.baseUrl}/pay/checkout?order=$order")
                        })
                    }
                }
                // No payment can arrive here, so an order stays unpaid.
                "verify" -> if (user == null) fnError(401, "unauthorized") else json(200, buildJsonObject { put("status", "pending") })
                else -> fnError(400, "unknown_action")
            }
            "font-download-url" -> when {
                user == null -> fnError(401, "unauthorized")
                !user.member -> fnError(403, "membership_required")
                // A member would get a signed https link; the stand-in holds no font files.
                else -> fnError(404, "font_not_found")
            }
            else -> fnError(404, "function_not_found")
        }
    }

    /**
     * Files of the placeholder hosts, at their paths there (updates.example/latest.json and latest.apk,
     * app-config.example/config.json), and the checkout page; no key needed.
     */
    fun plain(req: Req): Res = when (req.path) {
        "/latest.json" -> json(200, buildJsonObject {
            put("versionCode", LATEST_VERSION_CODE)
            put("versionName", LATEST_VERSION_NAME)
            put("apkUrl", "${CloudStandIn.baseUrl}/latest.apk")
            put("pageUrl", CloudStandIn.baseUrl)
            put("notes", "Stand-in release")
            put("sha256", sha256Hex(latestApk))
        })
        "/latest.apk" -> Res(200, latestApk, "application/vnd.android.package-archive")
        "/config.json" -> json(200, buildJsonObject { put("url", CloudStandIn.baseUrl); put("anonKey", CloudStandIn.ANON_KEY) })
        "/pay/checkout" -> Res(200, "Checkout is not available on this stand-in: no payment can be taken.".encodeToByteArray(), "text/plain")
        else -> Res(404, "not found".encodeToByteArray(), "text/plain")
    }

    private fun storageError(status: Int, error: String, message: String) = json(status, buildJsonObject {
        put("statusCode", status); put("error", error); put("message", message)
    })

    private fun fnError(status: Int, error: String) = json(status, buildJsonObject { put("error", error) })

    companion object {
        val BUCKETS = setOf("baby-avatars", "trace-photos", "soothe-recordings", "diagnostics")

        /** The stand-in's own shown price (yuan); the real one comes from the billing backend. */
        const val MEMBERSHIP_PRICE_YUAN = "30.00"

        /** The release the stand-in offers; the APK is a placeholder archive, not an installable app. */
        const val LATEST_VERSION_CODE = 1
        const val LATEST_VERSION_NAME = "1.0"
        val latestApk: ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("README.txt"))
                zip.write("Placeholder APK served by the cloud stand-in.".encodeToByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
    }
}
