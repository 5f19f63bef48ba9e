/*
 * Renders a payment step inside a caller's Column: a QR image built from the Alipay payload, a
 * centered hint, a row of text-link actions and a primary paid button. Apart from the cached QR
 * bitmap it holds no state of its own. All three actions go straight to the caller's callbacks, so
 * opening, copying and confirming payment are handled outside this code.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.babies.QrCodeSupport
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

// Lays out the Alipay QR code, its hint text, and the open, copy and paid actions.
@Composable
fun ColumnScope.AlipayQrBody(
    qr: AlipayQr,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    onPaid: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // Keyed on qr.payload, so the QR bitmap is only rebuilt when the payload changes, not on every
    // recomposition. A new payload gives a new bitmap.
    val bitmap = remember(qr.payload) { QrCodeSupport.generateQrBitmap(qr.payload, 560) }
    // One shape is shared by clip and border so the image corners and the outline follow the same
    // 12dp curve.
    val shape = RoundedCornerShape(12.dp)
    // align(CenterHorizontally) needs the ColumnScope receiver, which is why this composable is
    // declared as a ColumnScope extension.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = stringResource(R.string.membership_alipay_qr_title),
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .size(200.dp)
            .clip(shape)
            .border(1.5.dp, palette.ink, shape)
            .testTag("membership_alipay_qr_image"),
    )
    Text(
        stringResource(R.string.membership_alipay_qr_hint),
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        color = palette.ink2,
        fontSize = 13.5.sp,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp,
    )
    // Text-link actions (all on one line).
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The open action and its trailing 16dp spacer appear together. When there is no browser
        // link, the copy action sits centered alone with no stray gap.
        if (qr.browserLink != null) {
            TextAction(
                text = stringResource(R.string.membership_alipay_qr_open),
                onClick = onOpen,
                testTag = "action_alipay_qr_open",
                tone = TextTone.Go,
            )
            Spacer(Modifier.size(16.dp))
        }
        TextAction(
            text = stringResource(R.string.membership_alipay_qr_copy),
            onClick = onCopy,
            testTag = "action_alipay_qr_copy",
            icon = LucideIcons.Copy,
        )
    }
    // Always enabled, so a tap always reaches onPaid. Whatever happens after that is up to the
    // caller.
    SketchPrimaryButton(
        text = stringResource(R.string.membership_alipay_qr_paid),
        onClick = onPaid,
        testTag = "action_alipay_qr_paid",
        icon = LucideIcons.Check,
        modifier = Modifier.padding(top = 12.dp),
        enabled = true,
    )
}
