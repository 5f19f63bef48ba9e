package com.cyvador.bubbook.ui.auth

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewModelScope

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionExpiryNotice
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.LegalConsentStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.sync.failureText
import com.cyvador.bubbook.data.sync.isNetworkSyncError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Drives login / register / reset.
 */
class AuthViewModel(
    application: Application,
    initialMode: AuthMode,
) : AndroidViewModel(application) {

    /**
     * Secondary constructor that starts in Login mode, giving the class the single-Application
     * constructor that AndroidViewModel's default factory needs.
     */
    constructor(application: Application) : this(application, AuthMode.Login)

    private val repository = AuthRepository()
    /**
     * initialMode only seeds the first state; after that the mode changes through switchMode or
     * the Register flow.
     */
    private val _uiState = MutableStateFlow(AuthUiState(mode = initialMode))
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()
    /**
     * Holds the one running countdown so it can be cancelled before a new one starts or when the
     * reset flow is left.
     */
    private var resetCooldownJob: Job? = null

    /**
     * 是否已登录。通过会话生命周期推导；Initializing 与 RefreshFailure 时保持上一状态。
     */
    val isSignedIn: StateFlow<Boolean> = repository.sessionStatus
        .runningFold(repository.sessionStatus.value is SessionState.Authenticated) { current, status ->
            when (status) {
                is SessionState.Authenticated -> true
                is SessionState.NotAuthenticated -> false
                // Keeps the previous value for these two states, so a refresh failure does not
                // read as a sign-out. For example, Authenticated then RefreshFailure stays true,
                // and NotAuthenticated then Initializing stays false. The seed and the stateIn
                // initial value both come from the current status, so collectors see no false
                // flicker.
                SessionState.RefreshFailure, SessionState.Initializing -> current
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, repository.sessionStatus.value is SessionState.Authenticated)

    /**
     * Each field edit clears error and message, so stale feedback disappears as soon as the user
     * types.
     */
    fun onEmailChange(value: String) =
        _uiState.update { it.copy(email = value, error = null, message = null) }

    fun onPasswordChange(value: String) =
        _uiState.update { it.copy(password = value, error = null, message = null) }

    fun onConfirmPasswordChange(value: String) =
        _uiState.update { it.copy(confirmPassword = value, error = null, message = null) }

    /**
     * Clears only the error, so a pending info message such as the sign-up notice survives
     * toggling consent.
     */
    fun onConsentChange(agreed: Boolean) =
        _uiState.update { it.copy(agreed = agreed, error = null) }

    /** 切换 login / register / reset，清掉提示、密码与重置状态。 */
    fun switchMode(mode: AuthMode) {
        cancelResetCooldown()
        // The email is kept across modes, while passwords and all reset progress are dropped.
        _uiState.update {
            it.copy(
                mode = mode,
                password = "",
                confirmPassword = "",
                error = null,
                message = null,
                resetSentEmail = null,
                resetCooldownSec = 0,
            )
        }
    }

    fun clearMessage() = _uiState.update { it.copy(error = null, message = null) }

    /** 校验表单并按当前 mode 提交。 */
    fun submit() {
        // A single snapshot is validated and used inside the coroutine, so edits made after
        // tapping do not change what is sent.
        val snapshot = _uiState.value
        // isLoading is set at the start of the launched block below. viewModelScope runs on
        // Main.immediate, so a main-thread call sets it before submit returns and a second tap is
        // ignored.
        if (snapshot.isLoading) return
        // Only the email is trimmed. The password is sent exactly as typed.
        val email = snapshot.email.trim()
        val password = snapshot.password
        if (email.isEmpty()) {
            _uiState.update { it.copy(error = getApplication<Application>().forAppLanguage().getString(R.string.copy_enter_email)) }
            return
        }
        if (!isValidAuthEmail(email)) {
            _uiState.update { it.copy(error = getApplication<Application>().forAppLanguage().getString(R.string.copy_enter_a_valid_email)) }
            return
        }
        if (snapshot.mode != AuthMode.Reset && password.isEmpty()) {
            _uiState.update { it.copy(error = getApplication<Application>().forAppLanguage().getString(R.string.copy_enter_password)) }
            return
        }
        // 登录/注册需已同意条款：本机已留存授权记录或当前已勾选。
        if (snapshot.mode != AuthMode.Reset &&
            !LegalConsentStore.accepted(getApplication<Application>()) &&
            !snapshot.agreed
        ) {
            // Returns without writing an error or message, leaving the state unchanged.
            return
        }
        if (snapshot.mode == AuthMode.Register) {
            if (!isValidNewPassword(password)) {
                _uiState.update { it.copy(error = getApplication<Application>().forAppLanguage().getString(R.string.copy_password_must_be_at_least_6_characters)) }
                return
            }
            if (password != snapshot.confirmPassword) {
                _uiState.update { it.copy(error = getApplication<Application>().forAppLanguage().getString(R.string.copy_passwords_don_t_match)) }
                return
            }
        }
        // Validation runs in a fixed order: empty email, email format, empty password outside
        // Reset, consent, then password length and confirmation only for Register.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, message = null) }
            try {
                when (snapshot.mode) {
                    AuthMode.Login -> {
                        // Consent is stored before the network call, so it stays recorded even if
                        // sign-in then fails.
                        if (!LegalConsentStore.accepted(getApplication<Application>())) {
                            LegalConsentStore.accept(getApplication<Application>())
                        }
                        // On success only isLoading changes here; the signed-in state reaches
                        // observers through isSignedIn from sessionStatus.
                        repository.signIn(email, password)
                        _uiState.update { it.copy(isLoading = false) }
                    }
                    AuthMode.Register -> {
                        if (!LegalConsentStore.accepted(getApplication<Application>())) {
                            LegalConsentStore.accept(getApplication<Application>())
                        }
                        // signUp returns whether a session now exists. False means the account
                        // still needs email confirmation.
                        val signedInImmediately = repository.signUp(email, password)
                        if (signedInImmediately) {
                            // 注册后已直接登录
                            _uiState.update { it.copy(isLoading = false) }
                        } else {
                            // 需要邮件确认：回登录页并提示，保留已填邮箱，清空两个密码。
                            _uiState.update {
                                it.copy(
                                    mode = AuthMode.Login,
                                    password = "",
                                    confirmPassword = "",
                                    isLoading = false,
                                    message = getApplication<Application>().forAppLanguage().getString(R.string.copy_signed_up_if_you_can_t_enter_check_the_c),
                                )
                            }
                        }
                    }
                    AuthMode.Reset -> {
                        // Success stores the trimmed email as resetSentEmail; resendResetEmail and
                        // onEditResetEmail work from that value. If the call throws, the catch
                        // block below runs and no cooldown starts.
                        repository.resetPassword(email)
                        _uiState.update {
                            it.copy(
                                email = email,
                                isLoading = false,
                                message = null,
                                resetSentEmail = email,
                            )
                        }
                        startResetCooldown()
                    }
                }
            } catch (e: CancellationException) {
                // Rethrows coroutine cancellation so a cleared ViewModel is not shown as an auth
                // error. kotlinx's CancellationException aliases this JVM class.
                throw e
            } catch (e: Exception) {
                // Every other failure clears isLoading and shows a mapped message, leaving mode
                // and fields as they were.
                _uiState.update { it.copy(isLoading = false, error = humanizeAuthError(e)) }
            }
        }
    }

    fun resendResetEmail() {
        val snapshot = _uiState.value
        // Resending needs an earlier successful reset. Without resetSentEmail it does nothing.
        val target = snapshot.resetSentEmail ?: return
        // Blocked while a request is in flight or while the countdown is above zero, so resends
        // are at least one cooldown apart.
        if (snapshot.isLoading || snapshot.resetCooldownSec > 0) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, message = null) }
            try {
                repository.resetPassword(target)
                _uiState.update { it.copy(isLoading = false) }
                // Each successful resend restarts the full countdown.
                startResetCooldown()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = humanizeAuthError(e)) }
            }
        }
    }

    /** 回到重置表单改邮箱重发。 */
    fun onEditResetEmail() {
        if (_uiState.value.isLoading) return
        // The job is cancelled before resetCooldownSec is zeroed; otherwise the running loop would
        // overwrite the zero with its next remaining value.
        cancelResetCooldown()
        _uiState.update {
            it.copy(
                error = null,
                message = null,
                resetSentEmail = null,
                resetCooldownSec = 0,
            )
        }
    }

    /**
     * With seconds = 60 the state shows 60 at once, then 59, 58 and so on each second until 0,
     * when the loop ends. The initial update is synchronous, so the guard in resendResetEmail
     * holds before the first tick.
     */
    private fun startResetCooldown(seconds: Int = 60) {
        // Cancelling the previous job keeps two loops from decrementing the same counter.
        resetCooldownJob?.cancel()
        _uiState.update { it.copy(resetCooldownSec = seconds) }
        resetCooldownJob = viewModelScope.launch {
            var remaining = seconds
            while (remaining > 0) {
                delay(1_000)
                remaining--
                _uiState.update { it.copy(resetCooldownSec = remaining) }
            }
        }
    }

    private fun cancelResetCooldown() {
        resetCooldownJob?.cancel()
        resetCooldownJob = null
    }

    /**
     * 登出当前账号并清理本地会话数据。
     *
     * 全程在 [SyncEngine.withExclusiveSync] 内执行，避免与同步或其他登出交错。
     */
    fun signOut() {
        // loggingOut is set synchronously on the next line, before the coroutine starts, so
        // repeated taps cannot start a second sign-out.
        if (_uiState.value.loggingOut) return

        _uiState.update { it.copy(loggingOut = true, error = null, message = null) }

        viewModelScope.launch {
            try {
                val syncEngine = SyncEngine.get(getApplication<Application>())
                syncEngine.withExclusiveSync {
                    // 先标记主动登出，再调用登出。
                    SessionExpiryNotice.markIntentionalSignOut(getApplication<Application>())
                    try {
                        repository.signOut()
                    } catch (e: Exception) {
                        // 登出失败且会话仍在：恢复已登录标记。
                        if (repository.hasSession()) {
                            SessionExpiryNotice.markSignedIn(getApplication<Application>())
                        }
                        throw e
                    }

                    // Local session data and sync errors are cleared only after the remote
                    // sign-out succeeded, still inside the exclusive section, so no sync runs
                    // between the two.
                    BabyRepository(getApplication<Application>()).clearLocalSessionState()
                    syncEngine.clearError()
                }

                // Typed credentials are cleared only on success. A failure keeps them and shows
                // the error instead.
                _uiState.update {
                    it.copy(
                        password = "",
                        confirmPassword = "",
                        error = null,
                        message = null,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(error = humanizeAuthError(e)) }
            } finally {
                // Always runs, including on cancellation, so loggingOut cannot stay stuck at true.
                _uiState.update { it.copy(loggingOut = false) }
            }
        }
    }

    /**
     * Logs every failure, then maps the error text to a user message by substring, and the first
     * match wins. For example, "Password should contain at least 6 characters" contains "password"
     * and "at least", which maps to the too-short message. "Invalid login credentials" maps to
     * wrong email or password.
     */
    private fun humanizeAuthError(e: Exception): String {
        AppLog.e("Auth", "登录或注册失败", e)
        val repo = getApplication<Application>()
        val context = repo.forAppLanguage()
        // Lowercasing makes every match case-insensitive, which is why all the patterns below are
        // lowercase.
        val raw = failureText(e).lowercase()
        return when {
            "invalid login credentials" in raw || "invalid_credentials" in raw ->
                context.getString(R.string.copy_wrong_email_or_password)
            "user already registered" in raw || "already been registered" in raw ->
                context.getString(R.string.copy_this_email_is_already_registered_sign_in)
            "email not confirmed" in raw ->
                context.getString(R.string.copy_email_isn_t_confirmed_check_your_inbox_o)
            "weak_password" in raw || "weak password" in raw ||
                ("password" in raw && ("at least" in raw || "should contain" in raw || "character" in raw)) ->
                context.getString(R.string.copy_password_is_too_short_min_6)
            "rate limit" in raw || "too many" in raw ->
                context.getString(R.string.copy_too_many_attempts_try_again_later)
            // The network check comes after the specific server messages, so a credential or
            // rate-limit text is never reported as a network problem. Anything unmatched gets the
            // generic failure string.
            isNetworkSyncError(raw) ->
                context.getString(R.string.common_network)
            else -> context.getString(R.string.auth_error_failed)
        }
    }
}

/** Builds an [AuthViewModel] that starts in [mode]. */
fun authViewModelFactory(mode: AuthMode): ViewModelProvider.Factory = viewModelFactory {
    initializer { AuthViewModel(this[APPLICATION_KEY] as Application, mode) }
}
