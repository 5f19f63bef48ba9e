/*
 * Builds Compose helpers that read the signed-in user id from BabyDataStore and turn it into
 * membership checks, plus the paywall sheet shown when a gated feature is blocked. The three
 * remember functions share one pattern: collect the user id, rebuild the MembershipStore flow only
 * when that id changes, and fall back to a constant flow when nobody is signed in. The paywall
 * dialog wraps MembershipWallBody in a sheet, and the body lays out a title, a message, two
 * columns of perks, the later and upgrade actions, and a tilted badge.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlinx.coroutines.flow.flowOf
import java.util.UUID

/** 当前登录账号是否为会员；未登录视为非会员。 */
@Composable
fun rememberIsMember(): Boolean {
    val context = LocalContext.current
    val userId by BabyDataStore.currentUserIdFlow(context).collectAsStateWithLifecycle(initialValue = null)
    // Keying remember on userId means a new store flow is created only when the account changes,
    // so recompositions reuse the same subscription; a null or blank id is treated as signed out.
    val flow = remember(userId) {
        if (userId.isNullOrBlank()) flowOf(false) else MembershipStore.isMemberFlow(context, userId!!)
    }
    // Until the store emits, the initial false makes a signed-in member briefly appear as a
    // non-member.
    return flow.collectAsStateWithLifecycle(initialValue = false).value
}

/** 会员，或当前账号在任一宝宝上有会员权益时，可上传照片。 */
@Composable
fun rememberCanUpload(): Boolean {
    // A member returns true here without subscribing to the perk set; if membership later turns
    // false, the next recomposition goes on and starts collecting the perk flow.
    if (rememberIsMember()) return true
    val context = LocalContext.current
    val userId by BabyDataStore.currentUserIdFlow(context).collectAsStateWithLifecycle(initialValue = null)
    val flow = remember(userId) {
        if (userId.isNullOrBlank()) flowOf(emptySet<String>()) else MembershipStore.perkBabyIdsFlow(context, userId!!)
    }
    // Any non-empty perk set allows uploads, no matter which baby the perk belongs to.
    return flow.collectAsStateWithLifecycle(initialValue = emptySet()).value.isNotEmpty()
}

/**
 * 某具体宝宝是否在当前账号的会员权益宝宝列表中（按小写 UUID 比对）。
 */
@Composable
fun rememberBabyOnMemberPlan(babyId: UUID?): Boolean {
    val context = LocalContext.current
    val userId by BabyDataStore.currentUserIdFlow(context).collectAsStateWithLifecycle(initialValue = null)
    // This is the same per-user perk flow as in rememberCanUpload, so a baby check and an upload
    // check follow the same data.
    val flow = remember(userId) {
        if (userId.isNullOrBlank()) flowOf(emptySet<String>()) else MembershipStore.perkBabyIdsFlow(context, userId!!)
    }
    val perkBabies = flow.collectAsStateWithLifecycle(initialValue = emptySet()).value
    // A null babyId always yields false; otherwise the id is matched as a lowercase string, so
    // entries in the perk set only match if they are stored in lowercase form.
    return babyId != null && perkBabies.contains(babyId.toString().lowercase())
}

/** 解锁购买需要登录账号；读不到登录用户时抛出带提示文案的异常。 */
internal suspend fun currentUserIdForMembership(context: Context): String =
    AuthRepository().currentUserIdOrNull() ?: throw IllegalStateException(
        context.getString(R.string.membership_login_to_pay),
    )

/** 分享受限时的提示，引导开通会员。 */
@Composable
fun ShareBlockedDialog(onGoToMembership: () -> Unit, onDismiss: () -> Unit) =
    MembershipPaywallDialog(
        onGoToMembership, onDismiss,
        title = stringResource(R.string.share_blocked_title),
        message = stringResource(R.string.share_blocked_message),
    )

/** 加入前需先登录账号的提示。 */
@Composable
fun JoinNeedsLoginDialog(onLogin: () -> Unit, onDismiss: () -> Unit) {
    // Confirming runs onLogin and dismissing runs onDismiss; the dialog has no state of its own,
    // so the caller decides when it is shown.
    AppConfirmDialog(
        title = stringResource(R.string.join_login_title),
        message = stringResource(R.string.join_login_message),
        confirmText = stringResource(R.string.join_login_action),
        onConfirm = onLogin,
        onDismiss = onDismiss,
    )
}

/**
 * 会员墙弹层：标题 / 说明可自定义（默认是会员说明），列出会员权益，提供「开通会员」。
 */
@Composable
fun MembershipPaywallDialog(
    onGoToMembership: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    message: String? = null,
) {
    // showSheet is fixed at true, so the sheet is visible whenever this composable is in the tree;
    // the caller hides it by dropping it, usually from onDismiss.
    SketchSheet(
        visible = true, onDismissRequest = onDismiss, testTag = "sheet_membership_wall", title = null,
    ) {
        // A null title or message is passed through unchanged, so the body falls back to the
        // default paywall strings.
        MembershipWallBody(onGoToMembership, onDismiss, title, message)
    }
}

/**
 * 会员墙内容：标题、说明、两列权益（不含照片滤镜）、「稍后」与「开通会员」按钮，右上角压一枚「会员」章。
 */
@Composable
fun MembershipWallBody(
    onGoToMembership: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    message: String? = null,
) {
    val palette = LocalAppPalette.current
    // The photo perk is dropped before map, so its string is never resolved and four perks remain.
    val perks = listOf(
        R.string.membership_benefit_babies,
        R.string.membership_benefit_members,
        R.string.membership_benefit_widgets,
        R.string.membership_benefit_soothe,
        R.string.membership_benefit_photo,
    ).filter { it != R.string.membership_benefit_photo } // 照片滤镜会员墙不列出
        .map { stringResource(it) }
    // 两列权益：前一半在左列、后一半在右列。
    val half = (perks.size + 1) / 2
    // With four perks, half is (4 + 1) / 2 = 2, giving two per column; an odd count such as five
    // would give three on the left and two on the right.
    val left = perks.take(half)
    val right = perks.drop(half)
    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            // The large end padding keeps the title clear of the stamp drawn over the top-right
            // corner of the Box.
            Text(
                text = title ?: stringResource(R.string.membership_paywall_title),
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 4.dp, end = 72.dp, bottom = 14.dp),
            )
            // Smaller end padding than the title, since the message starts below the stamp.
            Text(
                text = message ?: stringResource(R.string.membership_paywall_message),
                color = palette.ink2,
                fontSize = 14.5.sp,
                lineHeight = 1.5.em,
                modifier = Modifier.padding(end = 56.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both columns take weight 1f, so they split the row width equally even when the
                // right column is shorter.
                for (column in listOf(left, right)) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        column.forEach { perk ->
                            PerkLine(perk)
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextAction(
                    text = stringResource(R.string.membership_paywall_later),
                    onClick = onDismiss, testTag = "action_membership_wall_later",
                )
                // The weighted spacer pushes the upgrade button to the right edge and leaves the
                // later action on the left.
                Spacer(Modifier.weight(1f))
                SketchPrimaryButton(
                    text = stringResource(R.string.membership_paywall_go),
                    onClick = onGoToMembership, testTag = "action_membership_wall_go",
                )
            }
        }
        // 「会员」章压在右上角，略放大、明显倾斜。
        Stamp(
            stringResource(R.string.membership_badge),
            modifier = Modifier.align(Alignment.TopEnd).padding(end = 4.dp).graphicsLayer {
                // Scaling and rotation in graphicsLayer change only drawing, not the measured
                // size, so the enlarged stamp can overlap nearby text without moving it.
                scaleX = 1.3f
                scaleY = 1.3f
                rotationZ = 14f
            },
        )
    }
}

/**
 * Renders one perk as a single Text, with a check mark prefix in its own style.
 */
@Composable
private fun PerkLine(text: String) {
    val palette = LocalAppPalette.current
    Text(
        text = buildAnnotatedString {
            // Only the check mark gets sage colour and bold weight; the perk text after it uses
            // the Text's ink colour.
            withStyle(SpanStyle(color = palette.sage, fontWeight = FontWeight.Bold)) { append("✓ ") }
            append(text)
        },
        color = palette.ink,
        fontSize = 14.5.sp,
        lineHeight = 29.sp, // 加大行距
    )
}
