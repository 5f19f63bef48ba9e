/*
 * Turns the user's chosen font into the font that is actually shown, using UI language, membership
 * and download state.
 */
package com.cyvador.bubbook.data.datastore

import com.cyvador.bubbook.data.membership.MembershipAccess

/**
 * 根据 user 的"选择意图" + 会员状态 + 字库实际下载状态，推算出当前真实生效的字体。
 *
 * 规则：
 *  1. UI 语言不是中文 → 强制 [AppFontId.System]，无视用户选择。
 *  2. [AppFontId.isFree] == true（含 WenKai / System）→ 不受会员状态限制，按用户选择生效。
 *  3. 其它（会员字体）：需可用自定义字体且**已下载**到磁盘才生效。
 *  4. 否则回退到 WenKai（而不是 System）。
 */
fun resolveActiveFont(
    selected: AppFontId,
    isMember: Boolean,
    isChinese: Boolean,
    isDownloaded: Boolean,
): AppFontId = when {
    !isChinese -> AppFontId.System
    // This branch runs before the membership check, so WenKai and System never depend on isMember.
    // Example: Xiaolai with isMember true but isDownloaded false gives WenKai.
    selected.isFree -> selected
    MembershipAccess.canUseCustomFonts(isMember) && isDownloaded -> selected
    else -> AppFontId.WenKai
}
