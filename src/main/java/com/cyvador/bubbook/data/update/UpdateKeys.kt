/*
 * Holds fixed update endpoints and a version header name; the service accepts only these URLs.
 * The update host is a setting: the system property `bubbook.update.url` (placeholder by default).
 */
package com.cyvador.bubbook.data.update

object UpdateKeys {
    const val URL_PROPERTY = "bubbook.update.url"
    val LATEST_JSON_URL get() = "$INSTALL_PAGE_URL/latest.json"
    val LATEST_APK_URL get() = "$INSTALL_PAGE_URL/latest.apk"
    val INSTALL_PAGE_URL: String get() = System.getProperty(URL_PROPERTY) ?: "https://updates.example"
    const val VERSION_HEADER = "X-BubBook-Version"
}
