/*
 * Defines the password rules for new passwords and shows them as live feedback.
 * evaluatePasswordRules turns the raw string into a PasswordRules snapshot, and isValidNewPassword
 * reduces that snapshot to a single pass/fail gate. PasswordRuleBar re-evaluates the current
 * password on every recomposition and passes each flag to a private chip, which chooses colours,
 * marker and font weight. Nothing is stored, so the bar always reflects exactly the string it
 * receives.
 */
package com.cyvador.bubbook.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

/**
 * Inclusive lower bound compared with String.length, so "abcdefg1" (8 chars) passes and "abcdef1"
 * (7) fails.
 */
const val MIN_PASSWORD_LENGTH = 8

/** 分别求值长度、字母、数字三项规则。 */
internal fun evaluatePasswordRules(password: String): PasswordRules =
    PasswordRules(
        hasMinLength = password.length >= MIN_PASSWORD_LENGTH,
        hasLetter = password.any { it in 'a'..'z' || it in 'A'..'Z' },
        hasDigit = password.any { it in '0'..'9' },
    )

/** 三项规则全部满足时为有效的新密码。 */
internal fun isValidNewPassword(password: String): Boolean = evaluatePasswordRules(password).isValid

/**
 * 密码规则提示条：逐项展示长度、字母、数字规则的达成情况。
 *
 * 每条规则为一个全圆角（RoundedCornerShape(999.dp)）胶囊，在 FlowRow 中水平居中排列。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PasswordRuleBar(
    password: String,
    modifier: Modifier = Modifier,
) {
    // Recomputed on each recomposition without remember; the scans are linear and cheap. For
    // example, "pass1" gives length false, letter true and digit true, so only the length chip
    // stays neutral, and "é1234567" has no letter because only ASCII a–z and A–Z count.
    val rules = evaluatePasswordRules(password)
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Test tags are fixed identifiers that don't depend on the localized label, and the chips
        // always appear in the order length, letter, digit.
        PasswordRuleChip(stringResource(R.string.auth_pw_rule_len), rules.hasMinLength, "pw_rule_len")
        PasswordRuleChip(stringResource(R.string.auth_pw_rule_letter), rules.hasLetter, "pw_rule_letter")
        PasswordRuleChip(stringResource(R.string.auth_pw_rule_digit), rules.hasDigit, "pw_rule_digit")
    }
}

/**
 * Stateless: the single ok flag switches background, border, text colour, weight and the leading
 * marker together.
 */
@Composable
private fun PasswordRuleChip(
    text: String,
    ok: Boolean,
    testTag: String,
) {
    val palette = LocalAppPalette.current
    val shape = RoundedCornerShape(999.dp)
    // 达成：postGreen 底 + sage 边 + 对勾；未达：surface 底 + line 边 + 空心圆点。
    val containerWash = palette.postGreen
    val containerNeutral = palette.surface
    val borderOk = palette.sage
    val borderNeutral = palette.line
    val bg = if (ok) containerWash else containerNeutral
    val stroke = if (ok) borderOk else borderNeutral
    val fg = if (ok) palette.ink else palette.ink3
    Row(
        modifier =
            Modifier
                .background(bg, shape)
                .border(1.dp, stroke, shape)
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // 文字前的状态标记：达成显示对勾，未达显示 ink3 细边空心圆点。
        if (ok) {
            // contentDescription is null, so the label text that follows carries the meaning.
            Icon(
                imageVector = LucideIcons.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = palette.ok,
            )
        } else {
            // A 7 dp empty ring sits beside the 12 dp icon; CenterVertically on the Row keeps
            // either one aligned with the text.
            Box(
                modifier =
                    Modifier
                        .size(7.dp)
                        .border(1.2.dp, palette.ink3, CircleShape),
            )
        }
        // A lineHeight close to the 12.sp font size keeps the chip compact.
        Text(
            text = text,
            color = fg,
            fontSize = 12.sp,
            fontWeight = if (ok) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 14.sp,
        )
    }
}
