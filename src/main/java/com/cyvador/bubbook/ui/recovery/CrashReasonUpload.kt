/*
 * Sends the crash report from the recovery screen and reports the outcome through Compose state
 * the caller owns. Success sets sent, an ordinary exception is logged and shows failedText, and
 * sending is always reset at the end.
 */
package com.cyvador.bubbook.ui.recovery

import android.content.Context

import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.DiagnosticRepository

import java.util.concurrent.CancellationException

/** 上传启动闪退原因；失败时显示 failedText，结束后复位发送中状态。 */
internal suspend fun sendCrashRecovery(
    appContext: Context,
    failedToastText: String,
    sent: (Boolean) -> Unit,
    errorText: (String?) -> Unit,
    sending: (Boolean) -> Unit,
) {
    try {
        val result = DiagnosticRepository(appContext).sendCrashReport("启动闪退救援页主动上报")
        AppLog.i("CrashRecovery", "救援页闪退原因已上传 $result")
        sent(true)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        AppLog.w("CrashRecovery", "救援页上传闪退原因失败", cause)
        errorText(failedToastText)
    } finally {
        sending(false)
    }
}
