/*
 * Maps picker inputs to card badges, preview labels and footer actions with when branches where
 * the first match wins, so branch order decides the result. Free fonts skip the membership check;
 * paid ones consult MembershipAccess before any download state.
 */
package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.datastore.AppFontId
import com.cyvador.bubbook.data.membership.MembershipAccess
import java.util.Locale

/**
 * 选择器的纯决策逻辑：从 (选中字体, 在用字体, 会员, 下载态, 正在下载进度) 映射出卡片角标与底部动作条，
 * 不含任何 Compose/IO。
 *
 * 角标状态：
 *  - 当前在用 → InUse（最高优先级）
 *  - 免费 → 无角标
 *  - 付费且非会员 → 会员徽标
 *  - 正在下载 → 进度角标
 *  - 付费且已缓存 → 已下载
 *  - 其余 → 下载大小
 */

/** 字体卡片角标/标签态。 */
fun fontBadge(
    id: AppFontId,
    active: AppFontId,
    isMember: Boolean,
    downloaded: Set<AppFontId>,
    sizeBytes: Long,
    downloading: FontDownloadProgress?,
): FontBadge = when {
    // 当前在用优先于其他角标。
    id == active -> FontBadge.InUse
    id.isFree -> FontBadge.None
    !MembershipAccess.canUseCustomFonts(isMember) -> FontBadge.Member
    // With no active download, the comparison is null against an id and falls through.
    downloading?.id == id -> FontBadge.Downloading(downloading.progress)
    id in downloaded -> FontBadge.Downloaded        // 付费且已缓存
    else -> FontBadge.Size(sizeBytes)
}

/** 用户正在预览/选中的字体对应的标签。 */
fun fontPreviewLabel(previewing: AppFontId, active: AppFontId, isMember: Boolean): FontPreviewLabel = when {
    previewing == active -> FontPreviewLabel.InUse
    // 非会员选付费字体：会员试用标签
    !previewing.isFree && !MembershipAccess.canUseCustomFonts(isMember) -> FontPreviewLabel.MemberTrial
    else -> FontPreviewLabel.Preview
}

/** 底部动作条动作，供 UI 决定按钮文案与点击行为。 */
fun fontFootState(
    previewing: AppFontId,
    active: AppFontId,
    isMember: Boolean,
    downloaded: Set<AppFontId>,
    sizeBytes: Long,
    downloading: FontDownloadProgress?,
): FontFootState = when {
    // Any active download overrides the footer, even when it belongs to a different font than the
    // one previewed.
    downloading != null -> FontFootState.Downloading(downloading.id, downloading.progress)
    previewing == active -> FontFootState.InUse(previewing)
    previewing.isFree -> FontFootState.Apply(previewing)
    !MembershipAccess.canUseCustomFonts(isMember) -> FontFootState.Subscribe
    // Reached only when membership allows custom fonts and the paid font is not active.
    previewing in downloaded -> FontFootState.Apply(previewing)   // 已缓存直接更换
    else -> FontFootState.Download(previewing, sizeBytes)
}

/**
 * 将字体字节数格式化为 MB 数值，保留 1 位小数。
 */
fun formatFontMegabytes(bytes: Long): String {
    check(bytes >= 0) { "字体大小不能为负: $bytes" }
    // Divides by 1024², so 1,572,864 bytes gives 1.5; Locale.ROOT keeps a dot as the decimal
    // separator on every device.
    return "%.1f".format(Locale.ROOT, bytes / (1024.0 * 1024.0))
}
