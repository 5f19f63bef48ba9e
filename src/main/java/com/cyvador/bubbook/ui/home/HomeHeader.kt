/*
 * Draws the home screen header: an avatar, the baby's name with three icon actions, a subtitle
 * line and an optional title tag. HomeHeader picks one subtitle from three cases and sends taps on
 * the avatar, name, subtitle and tag to the same onBabiesClick callback. homeAgeSubtitle builds
 * the age line from the baby's anchor date and the given day, and BabyTitleTag draws the small
 * tilted label under the subtitle. Colors come from LocalAppPalette, and its night flag changes
 * only the tag's fill alpha and star color.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.babies.BabyAvatar
import com.cyvador.bubbook.ui.babies.babyAgeAnchorDate
import com.cyvador.bubbook.ui.babies.formatBabyAge
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.lampGlow
import com.cyvador.bubbook.ui.components.sketch.SketchIconButton
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.parseThemeColor
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Appends " · day N" to the age string when the day count is at least 1. */
internal fun homeAgeSubtitle(baby: BabyEntity, copy: UiCopy, today: LocalDate): String {
    // The age text comes from formatBabyAge, and the day count is computed on its own from the
    // same anchor date.
    val age = formatBabyAge(baby, copy, today)
    // The count includes the anchor day itself. For example, an anchor nine days before today
    // gives a difference of 9, so the result is day 10.
    val days = ChronoUnit.DAYS.between(babyAgeAnchorDate(baby), today) + 1 // today = 第1天
    // An anchor date in the future gives a count below 1. For example, tomorrow gives -1 + 1 = 0.
    // In that case only the plain age is returned, with no day suffix.
    if (days < 1) return age
    // The copy formatter fills the day-count string resource with days. It is then joined to the
    // age with a " · " separator.
    return age + " · " + copy(R.string.home_age_day_n, days)
}

/**
 * This composable is stateless. The selected flags, the callbacks and today all come from the
 * caller, and a null entity means no baby has been added yet.
 */
@Composable
internal fun HomeHeader(
    entity: BabyEntity?,
    today: LocalDate,
    hushed: Boolean,
    filterActive: Boolean,
    calendarActive: Boolean,
    onBabiesClick: () -> Unit,
    onFilterClick: () -> Unit,
    onCalendarClick: () -> Unit,
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    // The order of these checks matters. Because hushed is checked first, it hides the age even
    // when a baby exists. The no-baby hint shows only when the entity is null.
    val subtitle = when {
        hushed -> stringResource(R.string.home_hush_sleeping)
        entity != null -> homeAgeSubtitle(entity, copy, today)
        else -> stringResource(R.string.home_no_baby_hint)
    }

    // Row：头像 ｜ 信息列（名字行 + 副行）；动作按钮在"名字行"右侧。
    // 无阴影。副行一律在右侧信息列内，不会跑到头像下方。
    Row(
        modifier = modifier.padding(start = 20.dp, end = 20.dp, top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The whole avatar area gets the lamp glow and opens the babies flow on tap, whichever of
        // the three branches below draws it.
        Box(
            modifier = Modifier.lampGlow().appClickable(onClick = onBabiesClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // An avatar path that is blank or only whitespace falls through to the illustration.
            // The illustration is then tinted with the baby's theme color.
            if (entity != null && entity.avatarPath.isNotBlank()) {
                BabyAvatar(
                    nickName = entity.nickName,
                    themeKey = entity.themeColor,
                    avatarPath = entity.avatarPath,
                    size = 46.dp,
                    ringWidth = 1.5.dp,
                )
            } else if (entity != null) {
                // 有宝宝但无头像：插画用宝宝自己选的主题色调。
                Illustration(
                    kind = IllustrationKind.Baby,
                    size = 46.dp,
                    fillColor = parseThemeColor(entity.themeColor),
                )
            } else {
                // 还没加宝宝：占位的"宝宝态"插画。
                Illustration(
                    kind = IllustrationKind.Baby,
                    size = 46.dp,
                )
            }
        }

        // The weight makes this column take the width left after the 46dp avatar and the 12dp gap.
        // Without it, a long name could push the icons out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // 称呼 + 三个图标同一行，底部对齐。
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The weighted name takes the free width and ends in an ellipsis, so the icon
                // group stays at the right edge. With no baby, it shows the select-baby prompt
                // instead.
                Text(
                    text = entity?.nickName ?: stringResource(R.string.common_select_baby),
                    modifier = Modifier
                        .weight(1f)
                        .appClickable(onClick = onBabiesClick),
                    color = palette.ink,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 27.5.sp,
                )
                // 图标间以负间距互相重叠。
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy((-8).dp)) {
                    // The selected state of this button follows calendarActive. Its test tag is
                    // what UI tests use to find this action.
                    SketchIconButton(
                        icon = LucideIcons.calendarHeader,
                        contentDescription = stringResource(R.string.home_filter_by_date),
                        onClick = onCalendarClick,
                        testTag = "action_timeline_jump_date",
                        showBadge = calendarActive,
                    )
                    // The selected state of this button follows filterActive, so the icon shows
                    // when a timeline filter is on.
                    SketchIconButton(
                        icon = LucideIcons.filterHeader,
                        contentDescription = stringResource(R.string.home_filter),
                        onClick = onFilterClick,
                        testTag = "action_timeline_filter",
                        showBadge = filterActive,
                    )
                    // 设置入口，不带选中态。
                    SketchIconButton(
                        icon = LucideIcons.settingsHeader,
                        contentDescription = stringResource(R.string.settings_title),
                        onClick = onSettingsClick,
                        testTag = "action_home_settings",
                        showBadge = false,
                    )
                }
            }
            // 副行（日龄/无宝宝提示/安睡态）；点击同样触发 onBabiesClick。
            Text(
                text = subtitle,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .appClickable(onClick = onBabiesClick),
                color = palette.ink2,
                fontSize = 13.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // 称号 tag：用户填了就在副行下小号贴出；没填不渲染。安睡态隐藏。
            val babyTitle = entity?.title.orEmpty()
            // orEmpty turns a null title into an empty string, so a null, empty or blank title all
            // hide the tag. The tag is also hidden while hushed.
            if (!hushed && babyTitle.isNotBlank()) {
                BabyTitleTag(
                    text = babyTitle,
                    onClick = onBabiesClick,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
    }
}

/** 宝宝称号标签：mustard 半透明底 + ✦ 点缀 + 轻转的小号贴纸签。 */
@Composable
private fun BabyTitleTag(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The fill is the palette mustard at alpha 0.22 at night and 0.30 otherwise.
    val palette = LocalAppPalette.current
    // The corners go top-start, top-end, bottom-end, bottom-start. So 9, 4, 9, 4 rounds two
    // opposite corners more than the other two.
    val shape = RoundedCornerShape(9.dp, 4.dp, 9.dp, 4.dp)
    // Modifier order matters here. The tilt turns the whole layer, the clip and background use the
    // same shape, and the padding comes last, so it sits inside the tinted area and inside the tap
    // area.
    Row(
        modifier
            .graphicsLayer { rotationZ = -1.2f }
            .clip(shape)
            .background(palette.mustard.copy(alpha = if (palette.night) 0.22f else 0.30f), shape)
            .appClickable(onClick = onClick)
            .testTag("text_home_baby_title")
            .padding(start = 7.dp, end = 10.dp, top = 1.dp, bottom = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 装饰符号清空语义，读屏只念称号。
        Text(
            text = "✦",
            modifier = Modifier
                .padding(end = 4.dp)
                .clearAndSetSemantics {},
            color = if (palette.night) palette.lamp else palette.coral,
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
        // The title keeps to one line and ends in an ellipsis, so a long title cannot make the
        // header taller.
        Text(
            text = text,
            color = palette.ink2,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 16.sp,
        )
    }
}
