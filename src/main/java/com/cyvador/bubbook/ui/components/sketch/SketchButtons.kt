/*
 * Builds the hand-drawn style action controls: a capsule primary button, a plain text action, and
 * a footer bar for sheets. Each composable reads colours from LocalAppPalette at composition time
 * and picks fill, text colour and weight from its enabled flag and style or tone enum. SaveDock
 * puts a SketchPrimaryButton into the trailing slot of PaperFootBar and leaves the left content
 * slot empty. Click handling goes through appClickable, which takes the enabled flag, so a
 * disabled control still draws but gets its disabled colours.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.AppSize
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

/**
 * 胶囊形主操作按钮，可带前置图标。[fullWidth] 为 true 时撑满宽度、倾斜更小；
 * 可用时带硬阴影，禁用时改为灰底细描边。
 */
@Composable
fun SketchPrimaryButton(
    text: String,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    style: PrimaryStyle = PrimaryStyle.Accent,
    fullWidth: Boolean = false,
    enabled: Boolean = true,
) {
    val p = LocalAppPalette.current
    // The disabled check comes first, so a disabled Danger or Ghost button still gets the grey
    // surface2 fill rather than its style colour.
    val fill = when {
        !enabled -> p.surface2
        style == PrimaryStyle.Ghost -> p.surface
        style == PrimaryStyle.Danger -> p.danger
        else -> p.accent
    }
    // Both Accent and Danger use onAccent text; only Ghost switches to ink, because its fill is
    // the plain surface.
    val textColor = when {
        !enabled -> p.ink3
        style == PrimaryStyle.Ghost -> p.ink
        else -> p.onAccent
    }
    val shape = RoundedCornerShape(50)
    // Only the enabled state gets the hard-shadow capsule; the disabled branch draws the same 50
    // percent rounded shape with a flat fill and an ink3 outline.
    val fillMod = if (enabled) {
        Modifier.hardShadowCapsule(fill, p.hardShadow, p.hardShadow)
    } else {
        Modifier
            .background(fill, shape)
            .border(1.6.dp, p.ink3, shape)
    }
    // graphicsLayer is first in the chain, so the tilt rotates everything after it, including the
    // shadow and the padded content. fillMod sits outside the padding, so the fill covers the
    // padded area as well as the label.
    Row(
        modifier = modifier
            .graphicsLayer { rotationZ = if (fullWidth) -0.6f else -1.5f }
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(48.dp)
            .appClickable(enabled, 0.92f, onClick = onClick)
            .testTag(testTag)
            .then(fillMod)
            .padding(start = if (icon != null) 16.dp else 22.dp, end = 22.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With an icon the leading padding shrinks from 22dp to 16dp, and the row gains a 22dp
        // icon plus a 6dp gap. The label therefore starts 16 + 22 + 6 = 44dp from the left edge
        // instead of 22dp.
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = textColor,
            )
            Spacer(Modifier.size(6.dp))
        }
        // A single line that ends in an ellipsis keeps long labels from growing the fixed 48dp
        // height.
        Text(
            text,
            color = textColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * 纯文字操作——不该像主按钮那样抢眼的操作。[TextTone] 区分语义
 * （柔灰、强调色、危险色）；禁用时统一为浅灰。
 */
@Composable
fun TextAction(
    text: String,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    tone: TextTone = TextTone.Muted,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    val p = LocalAppPalette.current
    // Here too, disabled wins over tone, so every disabled action uses ink3 whatever its tone.
    val color = when {
        !enabled -> p.ink3
        tone == TextTone.Go -> p.accent
        tone == TextTone.Danger -> p.danger
        else -> p.ink2
    }
    // Only an enabled Go or Danger action is Medium weight; for example, an enabled Muted action
    // or a disabled Go action stays Normal.
    val weight = if (enabled && tone != TextTone.Muted) FontWeight.Medium else FontWeight.Normal
    // The 44dp minimum height makes the touch target taller than the 15sp label.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .appClickable(enabled, 0.94f, onClick = onClick)
            .testTag(testTag)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
            }
            Text(
                text,
                color = color,
                fontSize = 15.sp,
                fontWeight = weight,
                lineHeight = 15.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * sheet 的底部操作栏：顶部一条手绘墨线，左侧 [content] 占满剩余宽度，右侧放 [trailing]。
 * [withNavigationBars] 为 false 时不再追加导航栏内边距。
 */
@Composable
fun PaperFootBar(
    modifier: Modifier = Modifier,
    withNavigationBars: Boolean = true,
    vertical: Alignment.Vertical = Alignment.CenterVertically,
    content: @Composable RowScope.() -> Unit = {},
    trailing: @Composable () -> Unit,
) {
    val p = LocalAppPalette.current
    // The background and the top rule come before navigationBarsPadding, so they span the inset
    // area too. The height set after it fixes only the inner row to AppSize.tabBar, so the full
    // bar is that height plus the navigation-bar inset when withNavigationBars is true.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(p.bg)
            .wobbleTopRule(p.ink.copy(alpha = 0.7f), 9)
            .then(if (withNavigationBars) Modifier.navigationBarsPadding() else Modifier)
            .height(AppSize.tabBar)
            .padding(start = 22.dp, end = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = vertical,
    ) {
        // 内容用 weight(1f) 占满剩余宽度，尾钮始终留在行内不被挤出。
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
        // trailing is drawn after the weighted row, at its own measured width, on the right edge.
        trailing()
    }
}

/**
 * 编辑 sheet 的保存栏：[PaperFootBar] 右侧放带勾图标的保存主按钮；保存中或不可用时禁用。
 * [vertical] 与 [withNavigationBars] 原样传给 [PaperFootBar]。
 */
@Composable
fun SaveDock(
    onSave: () -> Unit,
    saving: Boolean,
    enabled: Boolean,
    testTag: String,
    modifier: Modifier = Modifier,
    withNavigationBars: Boolean = true,
    vertical: Alignment.Vertical = Alignment.CenterVertically,
) {
    // The button block below is a trailing lambda, so it fills the trailing slot and content keeps
    // its empty default.
    PaperFootBar(
        modifier = modifier,
        withNavigationBars = withNavigationBars,
        vertical = vertical,
    ) {
        // While saving, the label changes to the saving string and the button is disabled even
        // when enabled is true. This stops repeat taps from calling onSave again.
        SketchPrimaryButton(
            text = stringResource(if (saving) R.string.action_saving else R.string.action_save_spoken),
            onClick = onSave,
            testTag = testTag,
            icon = LucideIcons.Check,
            enabled = enabled && !saving,
        )
    }
}

/** [SketchButton] 的样式：文字链接或主按钮。 */
enum class SketchButtonVariant { Link, Primary }

/** 按 [variant] 画成 [TextAction] 或 [SketchPrimaryButton]；[compact] 时主按钮不撑满宽度。 */
@Composable
fun SketchButton(
    label: String,
    enabled: Boolean,
    variant: SketchButtonVariant,
    testTag: String,
    onClick: () -> Unit,
    compact: Boolean = false,
) {
    when (variant) {
        SketchButtonVariant.Link -> TextAction(label, onClick, testTag, enabled = enabled)
        SketchButtonVariant.Primary -> SketchPrimaryButton(label, onClick, testTag, fullWidth = !compact, enabled = enabled)
    }
}
