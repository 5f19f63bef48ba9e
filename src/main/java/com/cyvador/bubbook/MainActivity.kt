/*
 * Chooses at creation between a crash-recovery screen and the normal app root, and keeps that
 * choice consistent across recreation. The choice comes from the saved bundle if present,
 * otherwise from StartupCrashGuard, and is stored in inRecovery. onStart, onResume and onNewIntent
 * check that field before starting the live timer, reconciling channel purchases or dispatching
 * intents. The window background and system bars follow a dark/light result worked out before
 * Compose draws anything.
 */
package com.cyvador.bubbook

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.resolveDark
import com.cyvador.bubbook.data.diagnostics.StartupCrashGuard
import com.cyvador.bubbook.data.payment.ChannelPayment
import com.cyvador.bubbook.ui.auth.AuthViewModel
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.recovery.CrashRecoveryScreen
import com.cyvador.bubbook.ui.shell.MainShell
import com.cyvador.bubbook.ui.theme.AppRadius
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.MyBabysitterTheme
import com.cyvador.bubbook.ui.theme.appPalette
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import java.time.LocalTime
import kotlinx.coroutines.launch

/**
 * 单 Activity 承载 Compose 根界面([AppRoot])。边到边，明暗随外观设置解析。
 */
class MainActivity : AppCompatActivity() {

    /**
     * 是否处于恢复(崩溃兜底)形态。
     */
    private var inRecovery: Boolean = false

    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 是否因上次启动崩溃而进入恢复态；恢复态下跳过常规运行时启动与启动 intent 分发。
        val initialRecovery = savedInstanceState?.getBoolean(STATE_IN_RECOVERY)
            ?: StartupCrashGuard.shouldShowRecovery(this@MainActivity)
        // A restored bundle value takes precedence, so a recreated activity does not ask
        // StartupCrashGuard again.
        inRecovery = initialRecovery
        if (!initialRecovery) {
            (application as? MyBabysitterApp)?.ensureNormalRuntimeStarted()
            // The second argument is true only when the activity is being recreated from saved
            // state.
            dispatchLaunchIntent(intent, savedInstanceState != null)
            // LiveTimerLauncher.ensure 由 [onStart] 统一兜底(含启动与切前台)
        }

        // 先把窗口背景设为明/暗对应的底色，避免内容上屏前的白闪。
        // 明暗依据外观偏好 + 当前系统明暗 + 设定的日/夜时刻解析。
        val choice = AppearanceStore.peekChoice(this@MainActivity)
        val now = LocalTime.now()
        // Minutes since midnight, e.g. 14:35 gives 14 * 60 + 35 = 875, compared against the day
        // and night minutes.
        val nowMin = now.hour * 60 + now.minute
        val isSystemDark = (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val isDark = resolveDark(
            choice.mode, isSystemDark, nowMin, choice.dayMinute, choice.nightMinute,
        )
        window.setBackgroundDrawable(
            ColorDrawable(appPalette(isDark).bg.toArgb()),
        )

        // 随当前明暗选系统栏:深色主题下浅色图标，浅色主题反之；遮罩全透明。
        val barStyle = when {
            // Both styles use a transparent scrim; the light style also needs a transparent dark
            // scrim.
            isDark -> SystemBarStyle.dark(Color.TRANSPARENT)
            else -> SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)
        setContent {
            MyBabysitterTheme {
                // Surface 用当前调色板的 bg。
                val palette = LocalAppPalette.current
                Surface(
                    modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true },
                    color = palette.bg,
                ) {
                    // 恢复态：用 rememberSaveable 持久化，配置变更重建后仍停留在恢复界面，
                    // 直到用户点击启动按钮。
                    var showRecovery by rememberSaveable { mutableStateOf(initialRecovery) }
                    // This state drives the composition, while the inRecovery field serves the
                    // lifecycle callbacks; onLaunchNormal clears both so they stay in step.
                    if (showRecovery) {
                        CrashRecoveryScreen(
                            onContinue = {
                                inRecovery = false
                                showRecovery = false
                                // 用户选择正常启动：补上恢复态下跳过的运行时启动与计时拉起
                                (application as? MyBabysitterApp)?.ensureNormalRuntimeStarted()
                                LiveTimerLauncher.ensure(this@MainActivity)
                            },
                        )
                    } else {
                        AppRoot()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is the value read back in onCreate when the activity is recreated.
        outState.putBoolean(STATE_IN_RECOVERY, inRecovery)
    }

    override fun onStart() {
        super.onStart()
        // 启动/切前台统一兜底调用 LiveTimerLauncher.ensure；恢复态下跳过。
        if (inRecovery) return
        // onStart runs after onCreate on first launch and on every return to the foreground, so
        // this single call covers both cases.
        LiveTimerLauncher.ensure(this@MainActivity)
    }

    override fun onResume() {
        super.onResume()
        if (inRecovery) return
        // 回前台时对账渠道订单，仅在可购买时进行；拿不到可用会话用户则跳过。
        val provider = ChannelPayment
        if (provider.canPurchase) {
            lifecycleScope.launch {
                // A failure and a null user id both end the coroutine without reconciling.
                val uid = runCatching { AuthRepository().awaitUsableSessionUserId() }.getOrNull()
                    ?: return@launch
                // Exceptions are caught and discarded, so a failed reconciliation does not affect
                // the activity.
                runCatching { provider.reconcilePurchases(applicationContext, uid) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is stored before the recovery check, so getIntent returns it even when
        // dispatch is skipped.
        setIntent(intent)
        if (inRecovery) return
        // Intents arriving at a running instance are never treated as coming from a recreated
        // activity.
        dispatchLaunchIntent(intent, recreating = false)
    }

    private companion object {
        const val STATE_IN_RECOVERY = "in_recovery"
    }
}

// Builds the app's root screen from AuthViewModel state. The state is collected with lifecycle
// awareness, and a tappable error banner is stacked above MainShell, which fills the remaining
// height. The same errorMessage feeds both the banner and the shell, so clearing it through the
// banner updates both on the next recomposition.
/**
 * The default model comes from viewModel(), so it is scoped to the nearest ViewModelStoreOwner and
 * survives recomposition.
 */
@Composable
fun AppRoot(model: AuthViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers
    // recomposition.
    val state by model.uiState.collectAsStateWithLifecycle()
    val palette = LocalAppPalette.current
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Error banner; tapping it clears the message.
        state.error?.let { message ->
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(AppRadius.sm))
                    .background(palette.surface)
                    .appClickable(onClick = model::clearMessage)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = palette.danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // weight(1f) gives the shell all height not used by the banner. With a null errorMessage
        // the shell takes the whole column.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Sign-out is delegated to the model, and loggingOut reflects its progress.
            MainShell(
                onSignOut = model::signOut,
                loggingOut = state.loggingOut,
                errorMessage = state.error,
            )
        }
    }
}
