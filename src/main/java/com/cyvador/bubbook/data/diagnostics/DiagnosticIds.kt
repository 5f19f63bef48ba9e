/*
 * Builds diagnostic report ids of the form yyyyMMdd-HHmmss-xxxx from the clock's local time and a
 * four-character lowercase hex suffix, and checks any id against that exact shape.
 */
package com.cyvador.bubbook.data.diagnostics

import java.time.Clock
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import kotlin.text.Regex

object DiagnosticIds {
    private val REPORT_ID = Regex("^\\d{8}-\\d{6}-[0-9a-f]{4}$")
    private val FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    fun newReportId(clock: Clock = Clock.systemDefaultZone(), suffix: String = randomSuffix()): String {
        check(suffix.matches(Regex("[0-9a-f]{4}"))) { "reportId 后缀必须是 4 位小写十六进制" }
        // Formatting uses the clock's own zone, so a fixed Clock and an explicit suffix such as
        // a1b2 always give the same id.
        val id = "${FORMAT.withZone(clock.zone).format(clock.instant())}-$suffix"
        requireReportId(id)
        return id
    }

    fun requireReportId(id: String) { check(REPORT_ID.matches(id)) { "reportId 非法: $id" } }

    private fun randomSuffix(): String {
        val chars = "0123456789abcdef"
        return String(CharArray(4) { chars[Random.nextInt(chars.length)] })
    }
}
