/*
 * App-level primary button and the members-only badge shown next to locked actions.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** 整宽主按钮；测试标签由 [modifier] 给出。 */
@Composable
fun AppPrimaryButton(text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    SketchPrimaryButton(text, onClick, testTag = "app_primary_button", modifier = modifier, fullWidth = true, enabled = enabled)
}

/** 「会员」小标：会员专属功能旁的提示。 */
@Composable
fun AppMemberBadge(small: Boolean = false) {
    val p = LocalAppPalette.current
    Text(
        stringResource(R.string.font_badge_member),
        color = p.onAccent,
        fontSize = if (small) 10.sp else 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(p.mustard, RoundedCornerShape(50))
            .padding(horizontal = if (small) 6.dp else 8.dp, vertical = if (small) 1.dp else 2.dp),
    )
}
