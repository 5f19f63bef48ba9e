/*
 * Installs a process-wide uncaught-exception handler that writes a redacted crash report into the
 * app's diagnostics directory and then passes the crash on. install must run before readOrNull and
 * discard, which check that the file path has been set. Every installed handler hands crashes to
 * the handler captured at the first install, or kills the process if there was none.
 */
package com.cyvador.bubbook.data.diagnostics

import android.app.Application
import android.os.Process
import android.util.Log
import com.cyvador.bubbook.data.redactSecrets
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import kotlin.system.exitProcess

/**
 * 崩溃兜底:把未捕获异常落盘到 last-crash.txt,供之后读取或丢弃。
 *
 * 写盘用 fd.sync() 强制落盘;之后递交基线 handler。
 */
object CrashStore {

    /** 崩溃文件,由 [install] 置位。 */
    private lateinit var file: File

    /** 系统默认 handler,单测 [resetForTest] 时由它复原。 */
    private var baseline: Thread.UncaughtExceptionHandler? = null
    private var captured = false

    /** 仅为单元测试恢复默认 handler。 */
    internal fun resetForTest() {
        // If no baseline was captured, no handler was installed, so the default handler is left
        // untouched.
        if (!captured) return
        Thread.setDefaultUncaughtExceptionHandler(baseline)
    }

    /**
     * 安装全局未捕获异常处理器。
     * - 文件目录须可创建(失败即 error)。
     * - 写盘后递交基线 handler 继续走系统默认行为,基线为空才 Process.killProcess + exit(10)。
     *   写盘失败仍转交基线。
     */
    fun install(app: Application) {
        // 崩溃文件:app 私有目录,目录须可创建(失败即 error)。
        val dir = File(app.filesDir, "diagnostics")
        check(dir.exists() || dir.mkdirs()) { "无法创建诊断目录" }
        file = File(dir, "last-crash.txt")

        // 仅首次安装时抓基线,避免再次安装时取到自身的 handler。
        if (!captured) {
            baseline = Thread.getDefaultUncaughtExceptionHandler()
            captured = true
        }
        // Copied into a local so the lambda uses the baseline as it stood at this install.
        val base = baseline
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                try {
                    // These steps run in order, and an exception in one skips the rest. For
                    // example, a failed writeCrash also skips the startup-crash record and the log
                    // flush.
                    writeCrash(thread, throwable)
                    StartupCrashGuard.recordCrashIfStartup()
                    AppLog.flush()
                } catch (e: Exception) {
                    Log.e("CrashStore", "写入崩溃文件失败", e)
                }
            } finally {
                // 写盘成功/失败皆递交基线 handler;基线为空则自行终止进程。
                if (base != null) base.uncaughtException(thread, throwable)
                else {
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
        }
    }

    /** 读取尚存的崩溃文件原文;无文件返回 null。未 [install] 抛 ISE。 */
    fun readOrNull(): String? {
        check(::file.isInitialized) { "CrashStore 未初始化" }
        // readText here and toByteArray in writeCrash both default to UTF-8, so the report reads
        // back as it was written.
        return if (file.exists()) file.readText() else null
    }

    /** 丢弃已上报的崩溃文件;删除失败抛异常。未 [install] 抛 ISE。 */
    fun discard() {
        check(::file.isInitialized) { "CrashStore 未初始化" }
        if (file.exists() && !file.delete()) error("无法删除已上报的崩溃文件")
    }

    /**
     * 写盘:时间戳 + 线程名 + 堆栈字符串,全文过 redactSecrets 清除密钥。
     */
    private fun writeCrash(thread: Thread, throwable: Throwable) {
        val payload = redactSecrets(Instant.now().toString() + " thread=${thread.name}\n" +
            throwable.stackTraceToString())
        // FileOutputStream truncates any earlier report, so only the latest crash is kept. sync
        // forces the bytes to storage before the crash is handed off.
        FileOutputStream(file).use { out ->
            out.write(payload.toByteArray())
            out.flush()
            out.fd.sync()
        }
    }
}
