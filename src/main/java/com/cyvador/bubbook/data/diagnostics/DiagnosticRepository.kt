/*
 * Packages a diagnostic report into a zip and uploads it to the cloud "diagnostics" bucket,
 * working on the IO dispatcher. Both send paths resolve a user id (the signed-in id, else the
 * local owner id), create a report id and build the zip through DiagnosticPackager. They then pass
 * the zip to upload, which picks a signed-in or anonymous object key and deletes the zip on every
 * path. The report id is returned to the caller.
 */
package com.cyvador.bubbook.data.diagnostics

import android.content.Context
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.LocalAccount
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DiagnosticRepository(
    context: Context,
    private val cloud: CloudBackend = SupabaseBackend,
) {

    private val appContext = context.applicationContext
    private val auth = AuthRepository()

    suspend fun send(
        note: String,
        feedbackKind: String,
        screenshotFiles: List<File> = emptyList(),
    ): String = withContext(Dispatchers.IO) {
        val signedInUserId = auth.currentUserIdOrNull()
        val userId = signedInUserId ?: LocalAccount.ownerId(appContext)
        // A signed-in user with a missing or blank email makes this throw IllegalStateException
        // before any zip is built. A guest is recorded with the email "anonymous".
        val email = if (signedInUserId != null) {
            auth.currentEmailOrNull()?.takeIf { it.isNotBlank() }
                ?: error("当前账号无邮箱")
        } else {
            "anonymous"
        }
        val reportId = DiagnosticIds.newReportId()
        val zip = DiagnosticPackager.build(
            appContext,
            note,
            reportId,
            userId,
            email,
            feedbackKind,
            screenshotFiles,
        )
        upload(zip, reportId, userId, signedInUserId != null)
    }

    suspend fun sendCrashReport(note: String, discardCrash: Boolean = true): String =
        withContext(Dispatchers.IO) {
            // Runs before the user-id lookup, so the signed-in branch below sees the session state
            // this call leaves.
            auth.awaitUsableSessionUserId()
            val signedInUserId = auth.currentUserIdOrNull()
            val userId = signedInUserId ?: LocalAccount.ownerId(appContext)
            val reportId = DiagnosticIds.newReportId()
            val zip = DiagnosticPackager.buildCrashOnly(appContext, note, reportId, "anon")
            upload(zip, reportId, userId, signedInUserId != null, discardCrash = discardCrash)
        }

    private suspend fun upload(
        zip: File,
        reportId: String,
        userId: String,
        signedIn: Boolean,
        discardCrash: Boolean = true,
    ): String {
        try {
            val bytes = zip.readBytes()
            // The cap is 20 MiB (20 * 1024 * 1024 = 20,971,520 bytes). A larger zip throws, and
            // the finally block still deletes it.
            check(bytes.size <= 20 * 1024 * 1024) { "诊断信息过大" }
            val objectKey = if (signedIn) {
                DiagnosticKeys.objectKey(userId, reportId)
            } else {
                DiagnosticKeys.anonObjectKey(userId, reportId)
            }
            cloud.uploadObject(
                "diagnostics",
                objectKey,
                bytes,
                "application/zip",
                false,
            )
            // Runs only after uploadObject returns without throwing, so a failed upload leaves the
            // stored crash in place.
            if (discardCrash) {
                CrashStore.discard()
            }
        } finally {
            zip.delete()
        }
        return reportId
    }
}
