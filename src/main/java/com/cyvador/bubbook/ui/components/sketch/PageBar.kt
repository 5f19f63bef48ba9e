/*
 * Builds the shared page top bar. It has a 44dp navigation button showing a back chevron or a
 * close cross, a weighted title column, and then optional action texts or a trailing slot at the
 * right end. The two vector icons are built once at file level and picked on each call by nav.
 * Argument combinations are checked before anything is laid out, so a wrong combination throws
 * during composition. When a link is given, the subtitle is split around the link text into up to
 * three texts, and only the middle one is clickable and underlined.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * A left-pointing chevron in a 24-unit viewport: it starts at (15,5), steps 7 left and 7 down to
 * (8,12), then 7 right and 7 down to (15,19).
 */
private val BackIcon = strokeIcon(
    name = "page_back", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 1.8f,
    "M15 5 l-7 7 l7 7",
)
/**
 * Two strokes that cross at the viewport centre (12,12), one from (6,6) to (18,18) and one from
 * (18,6) to (6,18).
 */
private val CloseIcon = strokeIcon(
    name = "page_close", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 1.8f,
    "M6 6 L18 18 M18 6 L6 18",
)

/**
 * 页面公共顶部栏：左边是返回/关闭按钮，中间是单行标题和可选的副标题
 * （副标题里可以有一段可点的文字 [link]），右边是可选的主副两个文字动作，
 * 或者用 [trailing] 直接给一个 composable 槽位。[action] 和 [trailing] 不能同时传。
 */
@Composable
fun PageBar(
    title: String,
    nav: PageNav,
    onNav: () -> Unit,
    navTestTag: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    link: PageBarLink? = null,
    action: PageBarAction? = null,
    secondaryAction: PageBarAction? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Both action and trailing would occupy the right end of the row. check throws
    // IllegalStateException while composing, so a wrong call fails at once.
    check(action == null || trailing == null) { "顶栏不能同时传 action 和 trailing" }
    // 次要动作只能和主动作一起用。
    check(secondaryAction == null || action != null) { "顶栏次要动作要和主动作一起用" }
    // The palette is read once from the composition local. Every colour below (ink, ink2, ink3,
    // accent, coral) comes from it.
    val p = LocalAppPalette.current
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .padding(start = 9.dp, end = 20.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The 44dp box is the touch area around a 22dp icon. The test tag is on the box, so tests
        // click the same area a user would.
        Box(
            modifier = Modifier
                .size(44.dp)
                .appClickable(onClick = onNav)
                .testTag(navTestTag),
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its content description branch on the same nav test, so what a screen
            // reader says always matches the glyph shown. Any nav other than Back shows the close
            // cross.
            Icon(
                imageVector = if (nav == PageNav.Back) BackIcon else CloseIcon,
                contentDescription = stringResource(
                    if (nav == PageNav.Back) R.string.copy_back else R.string.action_close
                ),
                modifier = Modifier.size(22.dp),
                tint = p.ink,
            )
        }

        // The leading slot sits between the nav button and the title, outside the weighted column,
        // so it is measured at its own width first.
        if (leading != null) leading()

        // weight(1f) gives this column only the width left after the nav button, leading, actions
        // and trailing. The title then ellipsizes inside that width.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = p.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 22.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                if (link == null) {
                    // Without a link, the whole subtitle goes to FitText as one piece with soft
                    // wrap turned off.
                    FitText(
                        text = subtitle,
                        color = p.ink2,
                        fontSize = 13.sp,
                        lineHeight = 13.sp,
                    )
                } else {
                    // 副标题拆成 [前][可点][后] 三段自己摆；可点的词必须出现在副标题里，
                    // 找不到就直接 check 失败。
                    val start = subtitle.indexOf(link.text)
                    // indexOf matches only the first occurrence. For example, with subtitle "Saved
                    // to Drafts" and link "Drafts", start is 9, the leading text is "Saved to "
                    // and nothing follows.
                    check(start >= 0) { "顶栏副标题里没有可点的「${link.text}」" }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A link at index 0 skips the leading text instead of emitting an empty
                        // one.
                        if (start > 0) {
                            Text(
                                text = subtitle.take(start),
                                color = p.ink2,
                                fontSize = 13.sp,
                                lineHeight = 13.sp,
                                maxLines = 1,
                            )
                        }
                        // 手绘下划线只画在可点的词本身上。
                        Text(
                            text = link.text,
                            modifier = Modifier
                                .wobbleUnderline(
                                    color = p.coral,
                                    width = 28.dp,
                                    seed = 15,
                                    stroke = 1.2.dp,
                                )
                                .appClickable(onClick = link.onClick)
                                .testTag(link.testTag),
                            color = p.ink,
                            fontSize = 13.sp,
                            lineHeight = 13.sp,
                            maxLines = 1,
                        )
                        // The trailing text starts just past the link. In the example, 9 + 6 = 15
                        // equals the subtitle length, so after is empty and no third text is
                        // added. Only this last segment ellipsizes.
                        val after = subtitle.drop(start + link.text.length)
                        if (after.isNotEmpty()) {
                            Text(
                                text = after,
                                color = p.ink2,
                                fontSize = 13.sp,
                                lineHeight = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }

        // 主动作/副动作都是纯文字，至少 32dp 高；禁用时只换色，不挂点击。
        if (secondaryAction != null) {
            // The secondary action comes before the primary one, so it sits to its left. When
            // disabled it keeps its text and test tag but loses the click modifier and turns ink3.
            Text(
                text = secondaryAction.text,
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .then(
                        if (secondaryAction.enabled)
                            Modifier.appClickable(onClick = secondaryAction.onClick)
                        else Modifier
                    )
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(horizontal = 4.dp)
                    .testTag(secondaryAction.testTag),
                color = if (secondaryAction.enabled) p.ink2 else p.ink3,
                fontSize = 15.sp,
                lineHeight = 15.sp,
                maxLines = 1,
            )
        }
        if (action != null) {
            // The then() swap leaves the rest of the modifier chain in the same order whether the
            // action is enabled or not. When enabled, the text is accent-coloured and medium
            // weight.
            Text(
                text = action.text,
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .then(
                        if (action.enabled)
                            Modifier.appClickable(onClick = action.onClick)
                        else Modifier
                    )
                    .wrapContentHeight(Alignment.CenterVertically)
                    .testTag(action.testTag),
                color = if (action.enabled) p.accent else p.ink3,
                fontSize = 17.sp,
                lineHeight = 17.sp,
                fontWeight = if (action.enabled) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The trailing slot takes the right end only when action is null, which the first check
        // makes sure of.
        if (trailing != null) trailing()
    }
}
