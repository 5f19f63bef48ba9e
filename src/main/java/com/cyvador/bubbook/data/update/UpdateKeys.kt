/*
 * Holds fixed update endpoints and a version header name; the service accepts only these URLs.
 */
package com.cyvador.bubbook.data.update

object UpdateKeys {
    const val LATEST_JSON_URL = "https://updates.example/latest.json"
    const val LATEST_APK_URL = "https://updates.example/latest.apk"
    const val INSTALL_PAGE_URL = "https://updates.example"
    const val VERSION_HEADER = "X-BubBook-Version"
}
