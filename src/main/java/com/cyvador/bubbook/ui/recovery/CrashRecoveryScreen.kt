/*
 * Draws the screen shown after a startup crash, where the user can send a diagnostic report or
 * continue into the app. CrashRecoveryScreen owns the state: whether a send is running, whether it
 * has succeeded, and the last error text. It passes that state to sendCrashRecovery through setter
 * lambdas. CrashRecoveryContent and the private composables below it only receive plain values and
 * callbacks. RecoveryBody chooses button labels, icons and styles from those values, and NoteCard
 * shows at most one ResultNote.
 */
package com.cyvador.bubbook.ui.recovery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.diagnostics.StartupCrashGuard
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.PrimaryStyle
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import kotlinx.coroutines.launch

// 启动闪退后的救援页：用户可以发送一份诊断，或清除恢复标记后继续启动。
private const val TAG = "CrashRecovery"

// 主动上报时附带的说明文字。
private const val CRASH_NOTE = "启动闪退救援页主动上报"

@Composable
fun CrashRecoveryScreen(onContinue: () -> Unit) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource is only callable during composition. The coroutine that
    // needs the failure text cannot call it, so it receives the finished string.
    val failedToastText = stringResource(R.string.crash_recovery_send_failed)
    // sending uses plain remember, so it resets to false when the activity is recreated. sent and
    // errorText are saveable and survive that recreation.
    var sending by remember { mutableStateOf(false) }
    var sent by rememberSaveable { mutableStateOf(false) }
    var errorText by rememberSaveable { mutableStateOf<String?>(null) }

    // The keys rebuild the lambda when sent or errorText change. sending is not a key, but the
    // lambda reads it through its delegated state, so the check at 77 always sees the current
    // value.
    val onSend = remember(sent, errorText, scope, appContext, failedToastText) {
        {
            // Blocks a second send while one is running and any send after success. The shown code
            // never sets sent back to false, so a successful send happens at most once per saved
            // state.
            if (!sending && !sent) {
                sending = true
                // Clears the previous failure so its note disappears while the retry runs.
                errorText = null
                // sendCrashRecovery gets setters rather than state objects, and writes its outcome
                // back into the three variables above through them.
                scope.launch {
                    sendCrashRecovery(
                        appContext = appContext,
                        failedToastText = failedToastText,
                        sent = { sent = it },
                        errorText = { errorText = it },
                        sending = { sending = it },
                    )
                }
            }
        }
    }
    val onContinueWithClear = remember(appContext, onContinue) {
        {
            // StartupCrashGuard.clearRecovery runs before onContinue, so it has already returned
            // by the time navigation away from this screen begins.
            StartupCrashGuard.clearRecovery(appContext)
            onContinue()
        }
    }
    CrashRecoveryContent(
        sending = sending,
        sent = sent,
        errorMessage = errorText,
        onSend = onSend,
        onContinue = onContinueWithClear,
    )
}

/**
 * Stateless layout for the recovery screen. With the same sending, sent and errorMessage values it
 * always draws the same UI, and every action goes out through onSend and onContinue.
 */
@Composable
fun CrashRecoveryContent(
    sending: Boolean,
    sent: Boolean,
    errorMessage: String?,
    onSend: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppPalette.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(c.bg)
            .testTag("screen_crash_recovery")
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // maxHeight is measured after the status and navigation bar padding. As a minimum height
        // on the scrolling column, it lets Arrangement.Center center short content in the visible
        // area. Taller content makes the column grow past that minimum and scroll instead.
        val contentMinHeight = maxHeight
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = contentMinHeight)
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            RecoveryBody(
                sending = sending,
                sent = sent,
                errorText = errorMessage,
                onSend = onSend,
                onContinue = onContinue,
            )
        }
    }
}

/**
 * Stacks the guard illustration, the note card and the two action buttons. The width is capped at
 * 480dp so the card and buttons do not stretch across wide screens.
 */
@Composable
private fun RecoveryBody(
    sending: Boolean,
    sent: Boolean,
    errorText: String?,
    onSend: () -> Unit,
    onContinue: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        GuardMark()
        Spacer(Modifier.height(18.dp))
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            NoteCard(errorText = errorText, sent = sent)
            Spacer(Modifier.height(28.dp))

            // 已发送时发送按钮换成对勾图标，继续按钮升为 accent 样式。
            val sendText = stringResource(if (sending) R.string.crash_recovery_sending else R.string.crash_recovery_send)
            val lu = LucideIcons
            SketchPrimaryButton(
                text = sendText,
                onClick = onSend,
                testTag = "action_crash_recovery_send",
                icon = if (sent) lu.Check else lu.mail,
                enabled = !sending && !sent,
            )
            Spacer(Modifier.height(16.dp))
            SketchPrimaryButton(
                text = stringResource(R.string.crash_recovery_continue),
                onClick = onContinue,
                testTag = "action_crash_recovery_continue",
                style = if (sent) PrimaryStyle.Accent else PrimaryStyle.Ghost,
            )
        }
    }
}

/**
 * Circular portrait of the baby illustration with a small tilted heart badge on its lower-right
 * edge.
 */
@Composable
private fun GuardMark() {
    val c = LocalAppPalette.current
    Box(modifier = Modifier.padding(top = 8.dp)) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .sketchCard(fillColor = c.surface, strokeColor = c.ink, wobble = 48.dp, seed = 211),
            contentAlignment = Alignment.Center,
        ) {
            Illustration(IllustrationKind.Baby, size = 64.dp)
        }
        val lu = LucideIcons
        // The badge is aligned BottomEnd and then offset 4dp right and 2dp down, so it overhangs
        // the circle. Its c.bg disc hides the circle's outline behind the heart.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 4.dp, y = 2.dp)
                .graphicsLayer { rotationZ = 12f }
                .size(30.dp)
                .background(c.bg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                lu.Heart,
                contentDescription = null,
                tint = c.coral,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/**
 * Tilted paper card holding the badge stamp, title, body text, hint and at most one result note,
 * with tape drawn across its top edge.
 */
@Composable
private fun NoteCard(errorText: String?, sent: Boolean) {
    val c = LocalAppPalette.current
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .graphicsLayer { rotationZ = -0.8f }
                .sketchCard(fillColor = c.surface, strokeColor = c.ink, wobble = 8.dp, seed = 97)
                .padding(start = 18.dp, end = 18.dp, top = 22.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Stamp(
                text = stringResource(R.string.crash_recovery_badge),
                tone = StampTone.Sage,
                modifier = Modifier.testTag("crash_recovery_badge"),
            )
            Text(
                text = stringResource(R.string.crash_recovery_title),
                color = c.ink,
                fontSize = 23.sp,
                lineHeight = 30.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 12.dp),
            )
            KeepAppBlock()
            // 锁形图标 + 提示文字。
            Row(
                modifier = Modifier.padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    LucideIcons.lockKeyhole,
                    contentDescription = null,
                    tint = c.ink3,
                    modifier = Modifier.padding(top = 2.dp).size(16.dp),
                )
                Text(
                    text = stringResource(R.string.crash_recovery_hint),
                    color = c.ink2,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                    modifier = Modifier.weight(1f),
                )
            }
            // sent takes precedence: if both sent and errorText were set, only the success note
            // would show.
            if (sent) {
                ResultNote(stringResource(R.string.crash_recovery_sent), success = true)
            } else if (errorText != null) {
                ResultNote(errorText, success = false)
            }
        }
        // 胶带悬在卡片顶边中央，略微反向倾斜。
        Tape(
            color = tapeColor(TapeTone.Mustard),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .size(width = 82.dp, height = 22.dp)
                .graphicsLayer { rotationZ = -3f },
        )
    }
}

// 黄便签底 + 细描边 + 0.6° 微倾角的正文段落。
@Composable
private fun KeepAppBlock() {
    val c = LocalAppPalette.current
    val text = stringResource(R.string.crash_recovery_body)
    // The rotation is applied before sketchCard, so the yellow background, the outline and the
    // text all tilt together by 0.6°.
    Text(
        text = text,
        color = c.ink,
        fontSize = 15.5.sp,
        lineHeight = 24.sp,
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .graphicsLayer { rotationZ = 0.6f }
            .sketchCard(
                fillColor = c.postYellow,
                strokeColor = c.ink2,
                wobble = 6.dp,
                strokeWidth = 1.2.dp,
                seed = 131,
            )
            .testTag("crash_recovery_body")
            .padding(horizontal = 14.dp, vertical = 12.dp),
    )
}

// 发送结果便签：圆角矩形 tinted 底。success 用 sage 低 alpha 底 + 对勾；
// failure 用 blush 低 alpha 底（夜间略深）+ 复位箭头。
@Composable
private fun ResultNote(text: String, success: Boolean) {
    val c = LocalAppPalette.current
    // Success uses sage at 0.26 alpha whatever the theme. Only failure checks c.night: for
    // example, at night blush becomes 0.35 alpha, and by day it is 0.32.
    val container = if (success) c.sage.copy(alpha = 0.26f) else c.blush.copy(alpha = if (c.night) 0.35f else 0.32f)
    Row(
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .background(container, RoundedCornerShape(14.dp))
            .testTag(if (success) "crash_recovery_sent" else "crash_recovery_failed")
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null because the text beside the icon already states the result.
        Icon(
            imageVector = if (success) LucideIcons.Check else LucideIcons.RotateCcw,
            contentDescription = null,
            tint = if (success) c.ok else c.ink2,
            modifier = Modifier.padding(top = 2.dp).size(16.dp),
        )
        Text(
            text = text,
            color = c.ink,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f),
        )
    }
}
