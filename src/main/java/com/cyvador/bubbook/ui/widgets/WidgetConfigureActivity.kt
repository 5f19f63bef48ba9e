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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.babies.BabyAvatar
import com.cyvador.bubbook.ui.babies.formatBabyAge
import com.cyvador.bubbook.ui.babies.genderTextRes
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.parseThemeColor
import java.io.File
import java.time.LocalDate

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
                        onOpenApp = {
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

/*
 * Renders the widget configuration screen as a scrollable column. A close-style top bar names the
 * widget kind in its subtitle. Below it, the WidgetConfigState picks the content. Loading shows
 * nothing more. NeedLogin, NotMember and NoBaby each show a blocked panel whose primary action
 * calls onOpenApp and whose later action calls onClose. Pick lists babies as tappable rows that
 * pass their baby to onPick. The today parameter defaults to the current date and drives each
 * row's age text.
 */
/**
 * Widget「选宝宝」配置页：先处理未登录 / 非会员 / 无宝宝三种拦截态，否则列出可选的宝宝。
 */
@Composable
fun WidgetConfigBody(
    kindLabel: String,
    state: WidgetConfigState,
    onClose: () -> Unit,
    onOpenApp: () -> Unit,
    onPick: (BabyEntity) -> Unit,
    modifier: Modifier = Modifier,
    today: LocalDate = LocalDate.now(),
) {
    // Palette from the composition local; bg paints the screen and the ink shades colour the text
    // below.
    val c = LocalAppPalette.current
    // Fill and background come before the caller's modifier, so it cannot remove them. The padding
    // after verticalScroll pads the scrolled content, not the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .then(modifier)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
    ) {
        // The subtitle inserts kindLabel into the format string. navTag is the test tag for the
        // close control, which calls onClose.
        PageBar(
            title = stringResource(R.string.widget_config_title),
            nav = PageNav.Close,
            onNav = onClose,
            navTestTag = "action_widget_config_cancel",
            subtitle = stringResource(R.string.widget_will_log, kindLabel),
        )
        when (state) {
            // Loading renders only the top bar until the caller supplies another state.
            WidgetConfigState.Loading -> {}
            // Login has no body text. Both of its actions leave the screen: one opens the app, the
            // other closes.
            WidgetConfigState.NeedLogin -> WidgetConfigBlocked(
                title = stringResource(R.string.widget_need_login),
                body = null,
                primaryLabel = stringResource(R.string.widget_config_go_login),
                primaryTag = "action_widget_config_login",
                onPrimary = onOpenApp,
                onLater = onClose,
            )
            // NotMember is the only blocked case with a body, a title test tag and the membership
            // stamp.
            WidgetConfigState.NotMember -> WidgetConfigBlocked(
                title = stringResource(R.string.membership_locked_widget),
                body = stringResource(R.string.widget_config_member_body),
                primaryLabel = stringResource(R.string.membership_paywall_go),
                primaryTag = "action_widget_config_membership",
                onPrimary = onOpenApp,
                onLater = onClose,
                titleTag = "text_widget_membership_locked",
                lockedBadge = true,
            )
            // NoBaby reuses the same panel, and its primary action also just calls onOpenApp.
            WidgetConfigState.NoBaby -> WidgetConfigBlocked(
                title = stringResource(R.string.widget_config_need_baby),
                body = null,
                primaryLabel = stringResource(R.string.widget_config_go_create),
                primaryTag = "action_widget_config_create",
                onPrimary = onOpenApp,
                onLater = onClose,
            )
            is WidgetConfigState.Pick -> {
                // A note shown once above the list, before any rows.
                Text(
                    stringResource(R.string.copy_can_differ_from_the_app_s_current_baby_c),
                    color = c.ink3,
                    fontSize = 13.sp,
                    lineHeight = 1.5.em,
                    modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
                )
                // Rows follow the order of state.babies. An empty list leaves only the note.
                for (baby in state.babies) {
                    // The id is compared as text. For example, id 7 marks the row when currentId
                    // is "7". If currentId matches no listed id, no row gets the check badge.
                    val isPreferred = baby.id.toString() == state.currentId
                    // Each lambda captures its own loop baby, so a tap reports that row's baby.
                    WidgetConfigRow(baby, isPreferred, today, onTap = { onPick(baby) })
                }
            }
        }
    }
}

/**
 * Builds one PaperRow for a baby. It shows a photo or a tinted illustration, a name tagged for
 * tests, a gender-and-age subline, a check badge when preferred, and a chevron. The whole row is
 * clickable and calls onTap.
 */
@Composable
private fun WidgetConfigRow(
    baby: BabyEntity,
    isPreferred: Boolean,
    today: LocalDate,
    onTap: () -> Unit,
) {
    // Needs both a non-blank path and an existing file. A path whose file was deleted falls back
    // to the illustration. The check runs on every recomposition.
    val hasPhoto = baby.avatarPath.isNotBlank() && File(baby.avatarPath).exists()
    val nickName = baby.nickName
    // Joins the localized gender text and the formatted age with " · ". The age is computed
    // against the passed-in today rather than the clock.
    val subline = stringResource(baby.gender.genderTextRes()) + " · " + formatBabyAge(baby, rememberUiCopy(), today)
    // For example, baby id 7 gives the tag item_baby_7.
    val rowTag = "item_baby_" + baby.id
    PaperRow(
        title = nickName,
        testTag = rowTag,
        subtitle = subline,
        leading = {
            // 有本地头像文件时显示头像，否则用宝宝主题色的插画占位。
            val avatarStroke = androidx.compose.ui.unit.Dp(2f)
            val avatarSize = androidx.compose.ui.unit.Dp(44f)
            if (hasPhoto) {
                // The photo is drawn at 44dp with a 2dp stroke, while the fallback illustration is
                // 48dp.
                BabyAvatar(baby.nickName, baby.themeColor, baby.avatarPath, avatarSize, avatarStroke)
            } else {
                // The illustration is tinted with the baby's parsed theme colour.
                Illustration(
                    kind = IllustrationKind.Baby,
                    size = androidx.compose.ui.unit.Dp(48f),
                    fillColor = parseThemeColor(baby.themeColor),
                )
            }
        },
        afterTitle = if (isPreferred) { { Text("✓") } } else null,
        trailing = { Text("›") },
        onClick = onTap,
    )
}

/**
 * 未登录 / 非会员 / 无宝宝 三种「先解决前置条件」的拦截态。
 * 不展示宝宝数据，只给单一去处：去登录 / 看会员 / 去创建。
 */
@Composable
private fun WidgetConfigBlocked(
    title: String,
    body: String?,
    primaryLabel: String,
    primaryTag: String,
    onPrimary: () -> Unit,
    onLater: () -> Unit,
    titleTag: String? = null,
    lockedBadge: Boolean = false,
) {
    val c = LocalAppPalette.current
    // The large top padding places the panel well below the page bar, centred horizontally.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 20.dp, top = 56.dp, end = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same bottle illustration appears in every blocked state.
        Illustration(kind = IllustrationKind.Bottle, size = 72.dp)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A test tag is attached only when titleTag is given, which here is only the NotMember
            // case.
            Text(title, color = c.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = if (titleTag != null) Modifier.testTag(titleTag) else Modifier)
            if (lockedBadge) Stamp(text = stringResource(R.string.membership_badge), tone = StampTone.Coral)
        }
        // A null body skips the text along with its 8dp top padding.
        if (body != null) {
            Text(
                body,
                color = c.ink2,
                fontSize = 15.sp,
                lineHeight = 1.6.em,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        Spacer(Modifier.height(18.dp))
        // The primary button carries primaryTag as its test tag.
        SketchPrimaryButton(primaryLabel, onPrimary, primaryTag)
        // The secondary action always calls onLater, which every caller sets to onClose.
        TextAction(
            text = stringResource(R.string.widget_config_later),
            onClick = onLater,
            testTag = "action_widget_config_later",
        )
    }
}
