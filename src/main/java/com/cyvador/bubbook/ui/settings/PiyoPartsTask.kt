/*
 * Reads each picked URI's text through the view model and parses it with PiyoLog in the device's
 * default time zone, keeping input order.
 */
package com.cyvador.bubbook.ui.settings

import android.net.Uri

import com.cyvador.bubbook.data.import_.PiyoLog
import com.cyvador.bubbook.data.import_.PiyoParsed

import java.time.ZoneId

internal class PiyoPartsTask(
    private val uris: List<Uri>,
    private val model: SettingsViewModel,
) {
    fun invoke(): List<PiyoParsed> = uris.map { uri -> PiyoLog.parse(model.readPiyoText(uri), ZoneId.systemDefault()) }
}
