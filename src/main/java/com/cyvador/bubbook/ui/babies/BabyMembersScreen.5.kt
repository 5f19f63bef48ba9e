/*
 * Builds pieces of a baby-members screen: a composable sign-in prompt section and two helpers that
 * hand a member's relation to a caller-supplied callback. The prompt stacks a mustard tape
 * heading, a message and a login action in a start-aligned column, and leaves the actual login
 * step to whoever supplies the click handler.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

// Passes the member's relation (or an empty string) on to the callback.
private fun membersBodyRelation(onRelation: (String) -> Unit, entity: BabyMemberEntity) {
    val relation = entity.relation
    onRelation(relation.orEmpty())
}

// Passes the member's relation (or an empty string) on to the callback.
private fun membersBodyRowRelation(onRelation: (String) -> Unit, entity: BabyMemberEntity) {
    val relation = entity.relation
    onRelation(relation.orEmpty())
}

@Composable
private fun MembersLoginPromptSection(expired: Boolean, onLoginClick: () -> Unit) {
    // The palette comes from the composition local, so the message color follows whichever palette
    // an enclosing provider sets.
    val palette = LocalAppPalette.current
    Column(horizontalAlignment = Alignment.Start) {
        TapeLabel(
            stringResource(R.string.members_section_invite),
            Modifier.padding(top = 12.dp, bottom = 6.dp),
            tone = TapeTone.Mustard,
        )
        // The flag picks the message: true shows the expired-login text, false the login-required
        // text.
        Text(
            stringResource(
                if (expired) R.string.members_login_expired
                else R.string.members_login_required,
            ),
            color = palette.ink2,
            fontSize = 15.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // The tag gives UI tests a stable handle on this action, and tapping it only calls
        // onLoginClick.
        TextAction(
            stringResource(R.string.join_login_action),
            testTag = "action_members_go_login",
            onClick = onLoginClick,
            tone = TextTone.Go,
            iconRes = LucideIcons.users,
        )
    }
}
