/*
 * Lets the user bind a home-screen widget instance to one baby. onCreate reads the widget id,
 * marks the result as canceled, then calls loadConfigState on lifecycleScope to choose a login,
 * membership, no-baby or pick state. A single allowed baby is bound at once; otherwise the Compose
 * body is shown and a tap binds. Both paths end in bindAndFinish, which stores the binding,
 * returns RESULT_OK with the id and refreshes the widget. kindLabel turns the widget's provider
 * class into a title.
 */
package com.cyvador.bubbook.ui.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.WidgetBindings
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.ui.theme.MyBabysitterTheme
import kotlinx.coroutines.launch

/**
 * 桌面小组件的配置页：选择这个小组件要绑定的宝宝。
 *
 * 交互规则：
 *   1. 未登录 / 非会员且没有可用宝宝 / 没有可用宝宝 → 显示对应提示，不做绑定
 *   2. 恰好 1 个可用宝宝 → 跳过选择页，直接绑定并关闭
 *   3. 有多个可用宝宝 → 显示列表让用户选，单击即绑定并关闭
 *
 * 默认结果为 RESULT_CANCELED；仅在用户确认绑定后才设 RESULT_OK 并写入绑定。
 */
class WidgetConfigureActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        // A launch without a widget id throws IllegalStateException here, before any result is
        // set.
        check(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            "缺少 android.appwidget.extra.APPWIDGET_ID"
        }

        // Set first so that backing out, closing or any early finish leaves the host with a
        // canceled configuration.
        setResult(Activity.RESULT_CANCELED)

        val kindLabel = kindLabel(appWidgetId)
        // Loading suspends, so no content is set until loadConfigState returns.
        lifecycleScope.launch {
            val state = loadConfigState()

            // 只有恰好一个宝宝时直接绑定、跳过列表页，减少一次点击。
            if (state is WidgetConfigState.Pick && state.babies.size == 1) {
                bindAndFinish(appWidgetId, state.babies.single())
                return@launch
            }

            // Edge-to-edge is turned on only when the list is actually shown, which is why the
            // body gets statusBarsPadding.
            enableEdgeToEdge()
            setContent {
                MyBabysitterTheme {
                    val scope = rememberCoroutineScope()
                    WidgetConfigBody(
                        kindLabel = kindLabel,
                        state = state,
                        onBack = {
                            // 返回时打开应用首页并关闭配置页
                            startActivity(Intent(this@WidgetConfigureActivity, MainActivity::class.java))
                            finish()
                        },
                        onClose = { finish() },
                        onPick = { baby ->
                            scope.launch { bindAndFinish(appWidgetId, baby) }
                        },
                        modifier = Modifier.statusBarsPadding()
                    )
                }
            }
        }
    }

    /**
     * 加载配置页需要展示的全部上下文（登录态 / 会员 / 可用宝宝列表 / 当前选中）。
     */
    private suspend fun loadConfigState(): WidgetConfigState {
        if (!WidgetSession.signedIn(this)) {
            return WidgetConfigState.NeedLogin
        }
        val userId = BabyDataStore.getCurrentUserId(this)
        // Without a user id, isMember is false and perkIds is empty, so only babies that
        // canUseWidgets allows for a non-member without a perk pass the filter.
        val isMember = userId != null && MembershipStore.isMember(this, userId)
        val perkIds = if (userId != null) MembershipStore.perkBabyIds(this, userId) else emptySet()

        // Perk ids are compared to the lowercased string of the baby id, so an id whose string is
        // "AB12" matches the stored entry "ab12" but not "AB12".
        val allowed = BabyRepository(this).getBabies().filter { baby ->
            MembershipAccess.canUseWidgets(isMember, perkIds.contains(baby.id.toString().lowercase()))
        }

        // Order matters: a non-member with no allowed baby gets NotMember, while a member with no
        // babies falls through to NoBaby.
        if (!isMember && allowed.isEmpty()) {
            return WidgetConfigState.NotMember
        }
        if (allowed.isEmpty()) {
            return WidgetConfigState.NoBaby
        }

        val currentBabyId = BabyDataStore.getCurrentBabyId(this)
        return WidgetConfigState.Pick(allowed, currentBabyId)
    }

    private suspend fun bindAndFinish(appWidgetId: Int, baby: BabyEntity) {
        // The binding is written before the result and the refresh, so the refresh can read which
        // baby this widget shows.
        WidgetBindings.set(this, appWidgetId, baby.id.toString())
        val resultIntent = Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )
        setResult(Activity.RESULT_OK, resultIntent)
        // 绑定后立即刷新一次小组件。
        WidgetRefresh.afterConfigure(this, appWidgetId)
        finish()
    }

    private fun kindLabel(appWidgetId: Int): String {
        // A widget id the manager no longer knows gives an empty label instead of failing.
        val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId) ?: return ""
        // Any provider not listed throws through error(), crashing the page.
        return when (info.provider.className) {
            BreastWidgetReceiver::class.java.name -> getString(R.string.record_feed)
            BottleWidgetReceiver::class.java.name -> getString(R.string.record_bottle_short)
            DiaperWidgetReceiver::class.java.name -> getString(R.string.record_short_diaper)
            SleepWidgetReceiver::class.java.name -> getString(R.string.record_title_sleep)
            ComboWidgetReceiver::class.java.name -> getString(R.string.widget_combo_name)
            else -> error("未知小组件: ${info.provider.className}")
        }
    }
}
