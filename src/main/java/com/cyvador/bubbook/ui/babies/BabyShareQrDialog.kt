/*
 * Shows a modal dialog for sharing a baby's code as a QR image, as read-only code boxes and as a
 * shareable picture. The QR bitmap is built once per share code. All strings are resolved up front
 * so the share click handler can use them. Sharing renders a PNG card and hands it to a share
 * intent. Any failure there sets a local error message that appears under the hint. Copying and
 * closing are left entirely to the caller's callbacks.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.sync.ShareCode
import com.cyvador.bubbook.ui.components.AppDialogSurface
import com.cyvador.bubbook.ui.components.sketch.CodeBoxes
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

/**
 * The caller owns visibility and the clipboard. onDismiss runs from both the window's own
 * dismissal and the Close action, and onCopyCode receives no argument, so the caller must already
 * know the code.
 */
@Composable
fun BabyShareQrDialog(
    babyName: String,
    shareCode: String,
    onCopyCode: () -> Unit,
    onDismiss: () -> Unit
) {
    val palette = LocalAppPalette.current
    val context = LocalContext.current
    // Null keeps the error line hidden. Only a failed share sets it, and nothing in this dialog
    // sets it back to null, so the message stays while the dialog is composed.
    var shareError by remember { mutableStateOf<String?>(null) }
    // Keyed on shareCode, so the 560-pixel bitmap is regenerated only when the code changes, not
    // on every recomposition such as the one triggered by shareError.
    val qrBitmap = remember(shareCode) {
        QrCodeSupport.generateQrBitmap(ShareCode.qrPayload(shareCode), size = 560)
    }
    // A blank name falls back to the babies title for the shared card, while the on-screen heading
    // below falls back to the QR title instead.
    val displayName = babyName.ifBlank { stringResource(R.string.babies_title) }
    // stringResource is composable and cannot be called inside onClick, so the card title, hint
    // and error text are read here and captured by the share lambda.
    val cardTitle = stringResource(R.string.baby_qr_card_title, displayName)
    val hintText = stringResource(R.string.baby_qr_hint)
    val shareErrorText = stringResource(R.string.baby_qr_share_failed)
    SketchDialogWindow(
        onDismissRequest = onDismiss
    ) {
        AppDialogSurface(Modifier.testTag("dialog_baby_qr")) {
            Text(
                text = babyName.ifBlank { stringResource(R.string.baby_qr_title) },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(14.dp))
            // The 216 dp frame minus 12 dp padding on each side leaves exactly 192 dp, the size
            // given to the QR image inside it.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(216.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFFFFDF9))
                    .border(1.5.dp, Color(0xFF2E2A26), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.baby_qr_title),
                    modifier = Modifier.size(192.dp)
                )
            }
            Spacer(Modifier.height(12.dp))
            // readOnly makes the boxes only display the code.
            CodeBoxes(
                code = shareCode,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Text(
                text = hintText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                color = palette.ink2,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            shareError?.let {
                Text(
                    text = it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    color = palette.danger,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(12.dp))
            // SpaceBetween pins the share action to the left edge and the copy and close group to
            // the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextAction(
                    text = stringResource(R.string.baby_qr_share_image),
                    onClick = {
                        // Render the QR card to a PNG and open the share sheet; show an error on failure.
                        runCatching {
                            // Any exception thrown while rendering the card file or building the
                            // intent is caught by the surrounding runCatching, so the dialog stays
                            // open.
                            val file = QrCodeSupport.renderShareQrCardPng(
                                context = context,
                                title = cardTitle,
                                payload = shareCode,
                                hint = hintText
                            )
                            // startActivity can throw too, for example ActivityNotFoundException
                            // when no app can receive the intent. That also lands in onFailure.
                            context.startActivity(
                                QrCodeSupport.shareQrImageIntent(
                                    context = context,
                                    file = file,
                                    title = cardTitle
                                )
                            )
                        }.onFailure {
                            // Assigning this state recomposes the dialog, so the red error text
                            // appears below the hint.
                            shareError = shareErrorText
                        }
                    },
                    testTag = "action_qr_share",
                    tone = TextTone.Go,
                    icon = LucideIcons.Share2
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    TextAction(
                        text = stringResource(R.string.copy_copy),
                        onClick = onCopyCode,
                        testTag = "action_qr_copy",
                        icon = LucideIcons.Copy
                    )
                    // The same onDismiss as the window, so closing by button or by the window's
                    // own dismissal behaves identically for the caller.
                    TextAction(
                        text = stringResource(R.string.action_close),
                        onClick = onDismiss,
                        testTag = "action_qr_close"
                    )
                }
            }
        }
    }
}
