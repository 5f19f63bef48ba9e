/*
 * Renders the invite part of a baby's members screen as one composable that picks a branch from
 * isOwner, isPro and isInviteOpen. Every action is handed back to the caller through a callback,
 * so the composable keeps no state of its own. Branch order matters: an owner without Pro always
 * sees the locked prompt, and a non-owner sees the paused message only while invites are closed.
 * Every other case shows the hint and the code, and the optional note is drawn under whichever
 * branch ran.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.AppMemberBadge
import com.cyvador.bubbook.ui.components.sketch.CodeBoxes
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

// Invite section: a locked or paused message, or the share code with
// copy, QR and (for the owner) reset actions, plus an optional note.
@Composable
fun FamilyInviteSection(
    isOwner: Boolean,
    isPro: Boolean,
    isInviteOpen: Boolean,
    shareCode: String,
    note: String?,
    onShareLocked: () -> Unit,
    onCopy: () -> Unit,
    onShowQr: () -> Unit,
    onReset: () -> Unit,
) {
    // The palette is read once from the composition local and supplies every text colour below.
    val palette = LocalAppPalette.current
    Column {
        TapeLabel(
            stringResource(R.string.members_section_invite),
            modifier = androidx.compose.ui.Modifier.padding(top = 12.dp, bottom = 6.dp),
            tone = TapeTone.Mustard,
        )
        // This is checked first, so an owner without Pro gets the locked prompt even when
        // isInviteOpen is true; isInviteOpen is only read for non-owners.
        if (isOwner && !isPro) {
            Text(
                stringResource(R.string.baby_share_locked),
                color = palette.ink2,
                fontSize = 15.sp,
                modifier = androidx.compose.ui.Modifier.padding(bottom = 6.dp),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Tapping this only calls onShareLocked; nothing here changes which branch is
                // shown.
                TextAction(
                    stringResource(R.string.members_full_look),
                    onShareLocked,
                    tag = "action_baby_share_locked",
                    icon = LucideIcons.Users,
                    tone = TextTone.Go,
                )
                AppMemberBadge()
            }
        } else if (!isOwner && !isInviteOpen) {
            // This is for a non-owner while invites are closed: no code or actions are drawn,
            // whatever shareCode holds.
            Text(
                stringResource(R.string.baby_member_invite_paused),
                color = palette.ink2,
                fontSize = 15.sp,
                modifier = androidx.compose.ui.Modifier.padding(bottom = 4.dp),
            )
        } else {
            // This is reached by an owner with Pro, whether or not invites are open, or by a
            // non-owner while invites are open; the hint text differs by role.
            Text(
                stringResource(
                    if (isOwner) R.string.baby_share_hint else R.string.baby_member_invite_hint,
                ),
                color = palette.ink3,
                fontSize = 13.sp,
                modifier = androidx.compose.ui.Modifier.padding(bottom = 8.dp),
            )
            // isBlank treats an empty or whitespace-only code as not yet generated, so no boxes
            // and no copy or QR actions appear until a real code is passed in.
            if (shareCode.isBlank()) {
                Text(
                    stringResource(R.string.copy_not_generated_yet),
                    color = palette.ink3,
                    fontSize = 15.sp,
                )
            } else {
                // readOnly keeps the code display-only, and copying goes through onCopy instead.
                CodeBoxes(value = shareCode, readOnly = true)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    TextAction(
                        stringResource(R.string.copy_copy),
                        onCopy,
                        tag = "action_baby_copy_code",
                        icon = LucideIcons.Copy,
                        tone = TextTone.Go,
                    )
                    TextAction(
                        stringResource(R.string.baby_qr_code),
                        onShowQr,
                        tag = "action_baby_qr_code",
                        icon = LucideIcons.QrCode,
                        tone = TextTone.Go,
                    )
                    // Only the owner gets reset; a non-owner can copy and show the QR but never
                    // reset.
                    if (isOwner) {
                        TextAction(
                            stringResource(R.string.copy_reset),
                            onReset,
                            tag = "action_baby_reset_code",
                            icon = LucideIcons.RotateCcw,
                        )
                    }
                }
            }
        }
        // This sits outside every branch, so a non-null note shows under the locked, paused or
        // code view alike, and null hides it.
        if (note != null) {
            Text(note, color = palette.ink2, fontSize = 12.sp, modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
        }
    }
}
