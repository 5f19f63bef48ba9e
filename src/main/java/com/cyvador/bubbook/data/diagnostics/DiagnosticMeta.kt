/*
 * Serializable diagnostic report metadata covering user identity, app build, device, locale,
 * creation time and feedback kind.
 */
package com.cyvador.bubbook.data.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticMeta(
    val reportId: String,
    val userId: String,
    val email: String,
    val versionName: String,
    val versionCode: Int,
    val buildType: String,
    val manufacturer: String,
    val model: String,
    val sdkInt: Int,
    val timeZone: String,
    val locale: String,
    val currentBabyId: String?,
    val createdAtIso: String,
    val feedbackKind: String
) {
    init {
        // The result is discarded; this call only runs feedbackKind through FeedbackKind.labelZh
        // whenever an instance is built.
        FeedbackKind.labelZh(feedbackKind)
    }
}
