/*
 * Backs the settings screen with one SettingsUiState flow that every action changes through
 * copy(), and that the UI reads. init follows session changes and pending join counts, then calls
 * refresh, which loads the current baby, the dirty flag, the email and per-baby counters. Piyo
 * import takes two steps: previewPiyo parses the picked files into pendingPiyo, and confirmPiyo
 * writes those drafts or dismissPiyo drops them. Export, password change, feedback and the update
 * check each set a busy flag, and repeat calls return early until their coroutine clears it.
 * currentBabyId and currentBabyOwned are written only by refresh and read by pendingJoinsFor and
 * the Piyo actions.
 */
package com.cyvador.bubbook.ui.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.datastore.OverlayWindowStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.datastore.overlayKeyCustom
import com.cyvador.bubbook.data.datastore.overlayWindowEnabled
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.DiagnosticRepository
import com.cyvador.bubbook.data.diagnostics.FeedbackKind
import com.cyvador.bubbook.data.diagnostics.humanizeDiagnosticError
import com.cyvador.bubbook.data.export.ExportRepository
import com.cyvador.bubbook.data.export.ExportScope
import com.cyvador.bubbook.data.export.ExportShare
import com.cyvador.bubbook.data.import_.PiyoDraft
import com.cyvador.bubbook.data.import_.PiyoLog
import com.cyvador.bubbook.data.import_.PiyoParsed
import com.cyvador.bubbook.data.payment.ChannelFeatures
import com.cyvador.bubbook.data.reminders.ReminderRepository
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.sync.failureText
import com.cyvador.bubbook.data.sync.isNetworkSyncError
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.update.humanizeUpdateError
import com.cyvador.bubbook.data.update.isNewerRelease
import com.cyvador.bubbook.ui.auth.isValidNewPassword
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Per-baby counters that loadReadouts fills together; null means no current baby or a failed
     * load, and owner defaults to false, so pendingJoinsFor then gives 0.
     */
    private data class Readouts(
        val trash: Int? = null,
        val reminders: Int? = null,
        val overlay: Int? = null,
        val members: Int? = null,
        val owner: Boolean = false,
    )

    /**
     * Written only in refresh, so until the first refresh finishes it is null, previewPiyo and
     * confirmPiyo return at once, and pendingJoinsFor gives 0.
     */
    internal var currentBabyId: UUID? = null
    private var currentBabyOwned: Boolean = false
    /**
     * Drafts parsed by previewPiyo and waiting for confirmPiyo; cleared after a confirm succeeds
     * or fails and on dismiss, so one preview is written at most once.
     */
    private var pendingPiyo: List<PiyoDraft>? = null

    internal val babyRepo = BabyRepository(application)
    private val exportRepo = ExportRepository(application)
    private val authRepository = AuthRepository()
    private val diagnosticRepo = DiagnosticRepository(application)
    private val syncEngine = SyncEngine.get(application)

    /**
     * The starting signedIn is true for every session status except NotAuthenticated, read once
     * from the current value before any collector runs.
     */
    internal val _uiState = MutableStateFlow(SettingsUiState(signedIn = authRepository.sessionStatus.value !is SessionState.NotAuthenticated))
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()
    /**
     * Turns each session status into effects for applySession; init primes it with the current
     * status before collection starts.
     */
    private val sessionTracker = AccountSessionTracker()

    /**
     * Timer that clears the current toast; showToast cancels it so that a newer message gets its
     * full display time.
     */
    private var toastJob: Job? = null

    init {
        // Primes the tracker with the status that is current now, before the collector below
        // starts, so the first collected value is judged against it.
        sessionTracker.onStatus(authRepository.sessionStatus.value)
        viewModelScope.launch {
            authRepository.sessionStatus.collect(::applySession)
        }
        // 待处理申请数变化时更新徽标
        viewModelScope.launch {
            // Counts arrive for all babies, keyed by baby id; pendingJoinsFor narrows them to the
            // current baby and hides them when this user does not own it.
            syncEngine.pendingJoinCounts.collect { counts ->
                _uiState.update { it.copy(pendingJoinCount = pendingJoinsFor(counts)) }
            }
        }
        refresh()
    }

    /** 当前宝宝待我处理的申请数（只有 owner 才非 0） */
    internal fun pendingJoinsFor(counts: Map<String, Int>): Int {
        val id = currentBabyId ?: return 0
        if (!currentBabyOwned) return 0
        // Looks up the lowercase id string; for example, an owned current baby whose key maps to 2
        // shows a badge of 2, and a missing key gives 0.
        return counts[id.toString().lowercase()] ?: 0
    }

    internal fun applySession(status: SessionState) {
        // When a logout is announced, the sync error is cleared and a toast in the app language is
        // shown; forceSignedOut also drops the email and the dirty flag.
        val effect = sessionTracker.onStatus(status)
        if (effect.announceLoggedOut) {
            SyncEngine.get(getApplication<Application>()).clearError()
            showToast(forAppLanguage(getApplication<Application>()).getString(R.string.settings_logged_out))
        }
        if (effect.forceSignedOut) _uiState.update { it.copy(hasDirty = false, accountEmail = null, signedIn = false) }
    }

    private fun showToast(msg: String) {
        // Cancels the old clear timer first; otherwise it could erase the new message early.
        toastJob?.cancel()
        _uiState.update { it.copy(toastMessage = msg) }
        toastJob = viewModelScope.launch {
            // Each toast stays two seconds unless a newer one replaces it.
            delay(2000)
            _uiState.update { it.copy(toastMessage = null) }
        }
    }

    fun previewPiyo(uris: List<Uri>) {
        val babyId = currentBabyId
        val babyName = _uiState.value.currentBabyName
        // Returns silently when no files were picked, there is no current baby or name, or an
        // import is already running.
        if (uris.isEmpty() || babyId == null || babyName == null || _uiState.value.importing) return
        viewModelScope.launch {
            // Clears the old preview, error and message before parsing, so results from an earlier
            // run are not shown.
            _uiState.update { it.copy(importing = true, piyoPreview = null, piyoError = null, piyoNote = null) }
            try {
                // Reads and parses each file on the IO dispatcher; every file is parsed on its
                // own, and the results are merged afterwards.
                val sources = withContext(Dispatchers.IO) {
                    PiyoPartsTask(uris, this@SettingsViewModel).invoke()
                }
                val parsed = labeled(sources, PiyoLog.merge(sources))
                // Unrecognised content and recognised content with no records get different
                // messages; neither one stores drafts.
                if (!parsed.recognized) {
                    _uiState.update { it.copy(importing = false, piyoError = appString(R.string.settings_piyo_not)) }
                    return@launch
                }
                if (parsed.records.isEmpty()) {
                    _uiState.update { it.copy(importing = false, piyoError = appString(R.string.settings_piyo_empty)) }
                    return@launch
                }
                // Only stores the drafts here; nothing is written until confirmPiyo runs.
                pendingPiyo = parsed.records
                _uiState.update {
                    it.copy(
                        importing = false,
                        piyoPreview = PiyoPreview(
                            appString(R.string.settings_piyo_confirm_title, babyName),
                            piyoPreviewMessage(parsed),
                        ),
                    )
                }
            } catch (_: PiyoTooBig) {
                // Caught before the general Exception branch, so an oversized file gets its own
                // message instead of the read-failed one.
                _uiState.update { it.copy(importing = false, piyoError = appString(R.string.settings_piyo_big)) }
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported as a read failure.
                throw ce
            } catch (e: Exception) {
                AppLog.e("Settings", "读取ぴよログ失败", e)
                _uiState.update { it.copy(importing = false, piyoError = appString(R.string.settings_piyo_read_failed)) }
            }
        }
    }

    fun confirmPiyo() {
        val babyId = currentBabyId ?: return
        val records = pendingPiyo ?: return
        // Ignores a second confirm while an import or preview is still running.
        if (_uiState.value.importing) return
        viewModelScope.launch {
            _uiState.update { it.copy(importing = true, piyoPreview = null, piyoNote = null) }
            try {
                // importPiyo reports new and already-present counts; for example, 10 imported and
                // 3 already there gives the duplicate message with both numbers, and 0 already
                // there gives the plain done message.
                val result = TraceRepository(getApplication<Application>()).importPiyo(babyId, records)
                pendingPiyo = null
                val message = if (result.alreadyThere == 0) {
                    appString(R.string.settings_piyo_done, result.imported)
                } else {
                    appString(R.string.settings_piyo_done_dup, result.imported, result.alreadyThere)
                }
                _uiState.update { it.copy(importing = false, piyoError = null, piyoNote = message) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                AppLog.e("Settings", "导入ぴよログ失败", e)
                // Drafts are dropped on failure too, so a retry needs a fresh preview.
                pendingPiyo = null
                // Shows the exception's message when it has visible text, otherwise the generic
                // import-failed string.
                _uiState.update { it.copy(importing = false, piyoError = e.message?.takeIf { m -> m.isNotBlank() }
                    ?: appString(R.string.settings_piyo_failed)) }
            }
        }
    }

    fun reportPiyoPickerMissing() {
        _uiState.update { it.copy(piyoError = appString(R.string.settings_piyo_no_picker)) }
    }

    fun dismissPiyo() {
        pendingPiyo = null
        // Also clears importing, so the buttons become usable again.
        _uiState.update { it.copy(importing = false, piyoPreview = null) }
    }

    /** 多个来源带不同宝宝名时，合并结果的名字用分隔符拼在一起 */
    private fun labeled(sources: List<PiyoParsed>, merged: PiyoParsed): PiyoParsed {
        // For example, sources named A, A and B give the distinct names [A, B], joined with the
        // localised separator; zero or one distinct name keeps the merged name unchanged.
        val names = sources.mapNotNull { it.babyName }.distinct()
        if (names.size < 2) return merged
        return merged.copy(babyName = names.joinToString(appString(R.string.settings_piyo_name_sep)))
    }

    private fun piyoPreviewMessage(parsed: PiyoParsed): String {
        // A missing range label becomes an empty string in the message instead of null.
        val range = parsed.rangeLabel.orEmpty()
        val head = if (parsed.babyName != null) {
            appString(
                R.string.settings_piyo_confirm_body,
                parsed.babyName,
                range,
                parsed.records.size,
            )
        } else {
            appString(R.string.settings_piyo_confirm_noname, range, parsed.records.size)
        }
        if (parsed.skipped.isEmpty()) return head
        // Shows at most three skipped lines as examples after the total; for example, 5 skipped
        // lines give a count of 5 and the first three.
        val examples = parsed.skipped.take(3).joinToString("\n")
        return "$head\n${appString(R.string.settings_piyo_skipped, parsed.skipped.size)}\n$examples"
    }

    /**
     * 读取文件文本：超过 8MB 抛 PiyoTooBig；
     * UTF-8 解码后找不到ぴよログ标记时改用 MS932 再试一次
     */
    internal fun readPiyoText(uri: Uri): String {
        // 8 × 1024 × 1024 = 8,388,608 bytes, counted while reading, so an oversized file is
        // rejected before all of it is buffered.
        val limit = 8 * 1024 * 1024
        val bytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(8 * 1024)
            var total = 0
            while (true) {
                val n = input.read(chunk)
                if (n < 0) break
                total += n
                // Checked before writing, so the buffer never holds more than the limit.
                if (total > limit) throw PiyoTooBig()
                buffer.write(chunk, 0, n)
            }
            buffer.toByteArray()
        } ?: error("读不了这个文件")
        // Tries UTF-8 first and falls back to MS932 only when the marker text is missing; if
        // neither decoding holds the marker, the UTF-8 text is returned and the parser decides.
        val utf8 = String(bytes, Charsets.UTF_8)
        if (utf8.contains("ぴよログ") || utf8.contains("piyolog", ignoreCase = true)) return utf8
        val ms = String(bytes, charset("MS932"))
        if (ms.contains("ぴよログ") || ms.contains("piyolog", ignoreCase = true)) return ms
        return utf8
    }

    /**
     * Private exception whose only job is to reach the too-big branch in previewPiyo.
     */
    private class PiyoTooBig : Exception()

    /**
     * Formats through the Application's own resources, unlike the forAppLanguage contexts used for
     * toasts and error mapping.
     */
    private fun appString(resId: Int, vararg args: Any): String = getApplication<Application>().getString(resId, *args)

    fun refresh() {
        viewModelScope.launch {
            try {
                // Baby, dirty flag and email are resolved one after another before the state is
                // touched, so the UI gets them in a single update.
                val baby = babyRepo.resolveCurrentBaby()
                val hasDirty = exportRepo.hasDirtyInScope(ExportScope.ALL)
                val email = authRepository.currentEmailOrNull()
                // A failure in the readouts is logged and replaced with empty Readouts, so the
                // rest of the screen still loads.
                val c = try {
                    val currentBaby = baby
                    if (currentBaby == null) Readouts() else loadReadouts(currentBaby.id)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    AppLog.e("Settings", "读数加载失败", e)
                    Readouts()
                }
                // The cached fields are updated before pending is computed, so pendingJoinsFor
                // sees the new baby and its ownership.
                currentBabyId = baby?.id
                currentBabyOwned = c.owner
                val pending = pendingJoinsFor(syncEngine.pendingJoinCounts.value)
                _uiState.update { current ->
                    if (authRepository.sessionStatus.value is SessionState.Authenticated) {
                        when {
                            !email.isNullOrBlank() -> current.copy(
                                currentBabyName = baby?.nickName,
                                hasDirty = hasDirty,
                                // 改密码/反馈弹窗开着时保留其错误提示
                                errorMessage = if (!current.showChangePassword && !current.showFeedback) null else current.errorMessage,
                                accountEmail = email,
                                signedIn = true,
                                trashCount = c.trash,
                                remindersOn = c.reminders,
                                overlayOn = c.overlay,
                                babyKnown = true,
                                currentBaby = baby,
                                memberCount = c.members,
                                pendingJoinCount = pending,
                            )
                            else -> current.copy(
                                currentBabyName = baby?.nickName,
                                hasDirty = hasDirty,
                                errorMessage = getApplication<Application>().getString(R.string.common_no_email),
                                accountEmail = null,
                                trashCount = c.trash,
                                remindersOn = c.reminders,
                                overlayOn = c.overlay,
                                babyKnown = true,
                                currentBaby = baby,
                                memberCount = c.members,
                                pendingJoinCount = pending,
                            )
                        }
                    } else {
                        current.copy(
                            currentBabyName = baby?.nickName,
                            hasDirty = false,
                            accountEmail = null,
                            signedIn = false,
                            trashCount = c.trash,
                            remindersOn = c.reminders,
                            overlayOn = c.overlay,
                            babyKnown = true,
                            currentBaby = baby,
                            memberCount = c.members,
                            pendingJoinCount = pending,
                        )
                    }
                }
            } catch (e: Exception) {
                // If resolving the baby, dirty flag or email fails, the earlier values stay, and
                // only the load error is set, with loaded true so the UI stops waiting.
                AppLog.e("Settings", "加载设置失败", e)
                _uiState.update {
                    it.copy(
                        errorMessage = getApplication<Application>().getString(R.string.settings_load_failed),
                        babyKnown = true,
                    )
                }
            }
        }
    }

    private suspend fun loadReadouts(babyId: UUID): Readouts {
        val context = getApplication<Application>()
        // Candidate overlay tools are the three built-in keys plus one key per active custom
        // record whose measure is "timer".
        val tools = buildList {
            add("breast")
            add("sleep")
            add("walk")
            CustomRecordRepository(context).observeActiveByBaby(babyId).first()
                .filter { it.measure == "timer" }
                .forEach { add(overlayKeyCustom(it.id.toString())) }
        }
        // One snapshot of the enabled map; each candidate key's entry goes through
        // overlayWindowEnabled, so 3 built-in plus 2 timer records with 2 switched on gives an
        // overlay count of 2.
        val enabled = OverlayWindowStore.enabledFlow(context).first()
        return Readouts(
            trash = TraceRepository(context).observeTrash(babyId).first().size,
            reminders = ReminderRepository(context).observeActiveByBaby(babyId).first().size,
            overlay = tools.count { overlayWindowEnabled(enabled[it]) },
            members = babyRepo.countMembers(babyId),
            owner = babyRepo.isOwner(babyId),
        )
    }

    fun export(scope: ExportScope) {
        // A second export request is ignored while one is running.
        if (_uiState.value.exporting) return
        viewModelScope.launch {
            // Clears any pending share so the previous ZIP is not offered again.
            _uiState.update { it.copy(exporting = true, errorMessage = null, infoMessage = null, pendingShareFile = null) }
            try {
                val result = exportRepo.exportToZip(scope)
                // On success, pendingShare holds the ZIP for the UI to share, and the message
                // reports the baby and record counts from the result.
                _uiState.update {
                    it.copy(
                        exporting = false,
                        pendingShareFile = result.zipFile,
                        infoMessage = getApplication<Application>().getString(R.string.settings_export_packed, result.babyCount, result.recordCount),
                    )
                }
            } catch (e: Exception) {
                AppLog.e("Settings", "导出失败", e)
                _uiState.update { it.copy(exporting = false, errorMessage = getApplication<Application>().getString(R.string.settings_export_failed)) }
            }
        }
    }

    fun consumePendingShare() {
        // Clearing it means the same ZIP is handed to the UI only once.
        _uiState.update { it.copy(pendingShareFile = null) }
    }

    /** 分享结束后安排清理 ZIP，并重新加载 */
    fun onShareFinished(zipFile: File?) {
        // ExportShare schedules the ZIP cleanup; refresh then recomputes hasDirty and the
        // counters.
        ExportShare.scheduleCleanup(exportRepo, zipFile)
        refresh()
    }

    // ---- 自助改密 ----

    fun openChangePassword() {
        // Opening resets the three fields and any messages, so input from an earlier attempt is
        // not shown again.
        _uiState.update {
            it.copy(
                errorMessage = null,
                infoMessage = null,
                showChangePassword = true,
                currentPassword = "",
                newPassword = "",
                confirmPassword = "",
            )
        }
    }

    fun dismissChangePassword() {
        val state = _uiState.value
        if (state.changingPassword) return  // 提交进行中不能关闭
        // Closing wipes the typed passwords from state.
        _uiState.update {
            it.copy(
                errorMessage = null,
                showChangePassword = false,
                currentPassword = "",
                newPassword = "",
                confirmPassword = "",
            )
        }
    }

    /**
     * Each edit clears the error and the message, so an old validation text disappears while the
     * user types.
     */
    fun onCurrentPasswordChange(value: String) = _uiState.update { it.copy(errorMessage = null, infoMessage = null, currentPassword = value) }
    fun onNewPasswordChange(value: String) = _uiState.update { it.copy(errorMessage = null, infoMessage = null, newPassword = value) }
    fun onConfirmPasswordChange(value: String) = _uiState.update { it.copy(errorMessage = null, infoMessage = null, confirmPassword = value) }

    fun submitChangePassword() {
        val state = _uiState.value
        if (state.changingPassword) return
        val current = state.currentPassword
        val new = state.newPassword
        val confirm = state.confirmPassword
        // Checks run in this order: current empty, new empty, isValidNewPassword, confirm
        // mismatch, new equal to current; the first failure sets its error and returns without any
        // network call.
        if (current.isEmpty()) {
            _uiState.update { it.copy(errorMessage = getApplication<Application>().forAppLanguage().getString(R.string.password_need_current)) }
            return
        }
        if (new.isEmpty()) {
            _uiState.update { it.copy(errorMessage = getApplication<Application>().forAppLanguage().getString(R.string.copy_enter_a_new_password)) }
            return
        }
        if (!isValidNewPassword(new)) {
            _uiState.update { it.copy(errorMessage = getApplication<Application>().forAppLanguage().getString(R.string.password_too_short)) }
            return
        }
        if (new != confirm) {
            _uiState.update { it.copy(errorMessage = getApplication<Application>().forAppLanguage().getString(R.string.copy_passwords_don_t_match)) }
            return
        }
        if (new == current) {
            _uiState.update { it.copy(errorMessage = getApplication<Application>().forAppLanguage().getString(R.string.password_same)) }
            return
        }
        viewModelScope.launch {
            // changingPassword blocks dismissChangePassword and further submits until the request
            // finishes.
            _uiState.update { it.copy(changingPassword = true, errorMessage = null, infoMessage = null) }
            try {
                // On failure the dialog stays open with the fields kept, and the error comes from
                // humanizeChangePasswordError.
                authRepository.updatePassword(current, new)
                _uiState.update {
                    it.copy(
                        changingPassword = false,
                        showChangePassword = false,
                        currentPassword = "",
                        newPassword = "",
                        confirmPassword = "",
                        infoMessage = getApplication<Application>().getString(R.string.settings_password_changed),
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(changingPassword = false, errorMessage = humanizeChangePasswordError(e)) }
            }
        }
    }

    // ---- 反馈 ----

    fun openFeedback() {
        // Opening defaults the kind to "problem"; feedbackNote is not reset here or on dismiss, so
        // earlier text stays.
        _uiState.update { it.copy(errorMessage = null, infoMessage = null, showFeedback = true, feedbackKind = "problem") }
    }

    fun dismissFeedback() {
        if (_uiState.value.sendingFeedback) return
        // The list is read before state is cleared, so those files can still be deleted
        // afterwards.
        val shots = _uiState.value.feedbackShots
        _uiState.update {
            it.copy(
                errorMessage = null,
                showFeedback = false,
                feedbackKind = null,
                feedbackShots = emptyList(),
            )
        }
        deleteFeedbackShots(shots)
    }

    fun onFeedbackKind(kind: String) {
        FeedbackKind.labelZh(kind)
        _uiState.update { it.copy(errorMessage = null, infoMessage = null, feedbackKind = kind) }
    }

    fun addFeedbackUris(uris: List<Uri>) {
        if (_uiState.value.sendingFeedback) return
        viewModelScope.launch {
            try {
                // FeedbackUrisLoader runs on the IO dispatcher, and its result replaces
                // feedbackShots as a whole list.
                val added = withContext(Dispatchers.IO) { CopyFeedbackShotsTask(this@SettingsViewModel, uris).invoke() }
                _uiState.update { it.copy(errorMessage = null, feedbackShots = added) }
            } catch (e: Exception) {
                AppLog.e("Settings", "添加反馈配图失败", e)
                val app = forAppLanguage(getApplication<Application>())
                // The error text is a string resource picked by humanizeDiagnosticError and shown
                // in the app language.
                _uiState.update { it.copy(errorMessage = app.getString(humanizeDiagnosticError(e))) }
            }
        }
    }

    fun removeFeedbackShot(file: File) {
        if (_uiState.value.sendingFeedback) return
        // The file leaves the list before it is deleted, so the UI never points at a deleted file.
        _uiState.update { it.copy(feedbackShots = it.feedbackShots.filterNot { s -> s == file }) }
        file.delete()
    }

    fun onFeedbackNoteChange(value: String) = _uiState.update { it.copy(errorMessage = null, infoMessage = null, feedbackNote = value) }

    fun submitFeedback() {
        val state = _uiState.value
        // Returns silently without a kind, with a note that is blank after trimming, or while a
        // send is running.
        val kind = state.feedbackKind ?: return
        val note = state.feedbackNote.trim()
        if (note.isEmpty()) return
        if (state.sendingFeedback) return
        FeedbackKind.labelZh(kind)
        // sendingFeedback is set before launch, so a second tap returns at the guard above.
        _uiState.update { it.copy(errorMessage = null, infoMessage = null, sendingFeedback = true) }
        viewModelScope.launch {
            var shots: List<java.io.File> = emptyList()
            try {
                // Attachments are read at send time; adding and removing them is blocked while
                // sending, so the list stays stable.
                shots = _uiState.value.feedbackShots
                val reportId = diagnosticRepo.send(note, kind, shots)
                _uiState.update {
                    it.copy(
                        infoMessage = null,
                        showFeedback = false,
                        feedbackNote = "",
                        feedbackKind = null,
                        feedbackShots = emptyList(),
                        sendingFeedback = false,
                    )
                }
                AppLog.i("Settings", "反馈已发送 reportId=$reportId")
                // Only "problem" and "suggestion" map to a message; any other kind reaches error()
                // after the send and goes to the catch branch.
                val sentRes = when (kind) {
                    "problem" -> R.string.feedback_sent_problem
                    "suggestion" -> R.string.feedback_sent_suggestion
                    else -> error("feedbackKind 只能是 problem 或 suggestion")
                }
                showToast(getApplication<Application>().getString(sentRes))
                // 发送成功才删
                deleteFeedbackShots(shots)
            } catch (e: Exception) {
                // On failure the dialog stays open with the note and attachments, so the user can
                // retry.
                AppLog.e("Settings", "发送反馈失败", e)
                val app = forAppLanguage(getApplication<Application>())
                _uiState.update {
                    it.copy(
                        sendingFeedback = false,
                        errorMessage = app.getString(humanizeDiagnosticError(e)),
                    )
                }
            }
        }
    }

    /**
     * Clears the general and Piyo messages together; the toast is left to its own timer.
     */
    fun clearMessage() = _uiState.update { it.copy(errorMessage = null, infoMessage = null, piyoError = null, piyoNote = null) }

    // ---- 自助更新 ----

    fun checkUpdate() {
        // A no-op on channels where self-update is turned off.
        if (!ChannelFeatures.selfUpdateEnabled) return
        if (_uiState.value.checkingUpdate) return
        // Clears the old toast, and checkingUpdate blocks repeat checks.
        _uiState.update { it.copy(errorMessage = null, infoMessage = null, checkingUpdate = true, toastMessage = null) }
        viewModelScope.launch {
            try {
                // LatestReleaseLoader runs on the IO dispatcher.
                val latest = withContext(Dispatchers.IO) { LatestReleaseLoader()() }
                // A newer release opens the update dialog with its data; otherwise the stored
                // release is cleared and an up-to-date toast is shown.
                if (latest.isNewerRelease(896)) {
                    _uiState.update { it.copy(checkingUpdate = false, showUpdateDialog = true, availableUpdate = latest) }
                } else {
                    _uiState.update { it.copy(checkingUpdate = false, availableUpdate = null) }
                    val ctx = forAppLanguage(getApplication<Application>())
                    showToast(ctx.getString(R.string.settings_up_to_date, "0.1.896"))
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                AppLog.e("Settings", "检查更新失败", e)
                _uiState.update { it.copy(checkingUpdate = false) }
                // Failures appear only as a toast, through humanizeUpdateError with UiCopy, with
                // no dialog.
                showToast(e.humanizeUpdateError(UiCopy.from(getApplication<Application>())))
            }
        }
    }

    fun dismissUpdateDialog() = _uiState.update { it.copy(showUpdateDialog = false) }
    fun reportOpenReleaseFailed() = _uiState.update { it.copy(errorMessage = getApplication<Application>().getString(R.string.copy_no_browser_available)) }

    private fun humanizeChangePasswordError(e: Exception): String {
        AppLog.e("Settings", "修改密码失败", e)
        // Matches lowercase substrings in order, and the first match wins; for example, "Invalid
        // login credentials" means a wrong current password, "Password should be at least 6
        // characters" means too short, and "rate limit exceeded" means too many attempts.
        val msg = failureText(e).lowercase()
        val context = forAppLanguage(getApplication<Application>())
        return when {
            "invalid login credentials" in msg || "invalid_credentials" in msg -> context.getString(R.string.copy_current_password_is_wrong)
            "weak_password" in msg || "weak password" in msg ||
                ("password" in msg && ("at least" in msg || "should contain" in msg || "character" in msg)) ->
                context.getString(R.string.copy_password_is_too_short_min_6)
            "rate limit" in msg || "too many" in msg -> context.getString(R.string.copy_too_many_attempts_try_again_later)
            // Checked only after the credential, strength and rate-limit texts, so those specific
            // messages take priority.
            isNetworkSyncError(msg) -> context.getString(R.string.common_network)
            else -> context.getString(R.string.password_change_failed)
        }
    }

}

