/*
 * Renders the contact block of the membership settings screen: a bold title, a body paragraph,
 * then two tappable contact lines. ContactAuthor reads the theme palette and hands each line its
 * caller-supplied callback, so what a tap does is decided outside this code. Test tags on the
 * block and on each line let UI tests find them.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
private fun ContactAuthor(onEmail: () -> Unit, onWechat: () -> Unit) {
    val p = LocalAppPalette.current
    Column(Modifier.fillMaxWidth().padding(top = 16.dp).testTag("membership_contact_author"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Title uses the primary ink color; the body below uses the secondary ink2 color.
        Text(stringResource(R.string.membership_contact_title), color = p.ink, fontSize = 15.sp,
            fontWeight = FontWeight.Bold)
        // Short explanatory body under the title (14sp / 20sp line height).
        Text(stringResource(R.string.membership_contact_body), color = p.ink2, fontSize = 14.sp,
            lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp))
        // Contact handles on separate lines: email first, then WeChat.
        ContactLine(
            stringResource(R.string.membership_contact_email, stringResource(R.string.author_contact_email)),
            tag = "action_contact_email", onClick = onEmail, modifier = Modifier.padding(top = 2.dp))
        // Each contact string inserts an author handle resource into a label resource, so handle
        // and wording can change separately. This line gets no top padding, since the 44dp minimum
        // height of each line already spaces the rows.
        ContactLine(
            stringResource(R.string.membership_contact_wechat, stringResource(R.string.author_contact_wechat)),
            tag = "action_contact_wechat", onClick = onWechat)

    }
}

// A tappable contact line: accent colored, underlined, at least 44dp tall.
@Composable
private fun ContactLine(text: String, tag: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalAppPalette.current
    // The caller's modifier comes first, so padding like the 2dp above sits outside the tap area.
    // heightIn precedes clickable, making the whole 44dp box tappable, not just the text.
    // Role.Button tells accessibility services it is a button.
    Box(modifier = modifier.heightIn(min = 44.dp).clickable(onClick = onClick, role = Role.Button).testTag(tag),
        contentAlignment = Alignment.CenterStart) {
        Text(text, color = p.accent, fontSize = 14.5.sp, textDecoration = TextDecoration.Underline)
    }
}
