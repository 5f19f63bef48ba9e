/*
 * Builds the About page, which reads the bundled changelog asset, keeps only the entries visible
 * on Android, and lists them below a header, followed by the credits for the handwriting fonts.
 * AboutScreen owns the only mutable state, a saveable flag for whether the licence text is open.
 * It passes the flag down to FontLicenseCredits together with a callback that flips it.
 * ChangelogCard groups each entry's items by kind. The private kind extensions turn a kind into a
 * section title and a colour dot, and they are never used for Note.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.fonts.FontCatalog
import com.cyvador.bubbook.data.update.ChangelogEntry
import com.cyvador.bubbook.data.update.ChangelogKind
import com.cyvador.bubbook.data.update.ChangelogPlatform
import com.cyvador.bubbook.data.update.grouped
import com.cyvador.bubbook.data.update.parseChangelog
import com.cyvador.bubbook.data.update.shownOn
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumStyle

/**
 * 设置 → 关于:展示内置更新日志(`assets/changelog.json`,只保留 Android 端可见的条目),
 * 以及手绘字体的授权信息。
 */
@Composable
fun AboutScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The asset is read and parsed once per context, not on every recomposition. Entries for which
    // shownOn returns null are dropped by mapNotNull, so the list holds only Android-visible
    // entries.
    val changelog = remember(context) {
        val json = context.assets.open("changelog.json").bufferedReader().use { it.readText() }
        parseChangelog(json).mapNotNull { it.shownOn(ChangelogPlatform.Android) }
    }

    // 授权展示清单取自内置字库。
    val fonts = remember(context) { FontCatalog.load(context).fonts }

    // 字体授权全文的展开态,用 rememberSaveable 跨配置变更保留。
    var fontLicenseExpanded by rememberSaveable { mutableStateOf(false) }

    // 页面自带背景色与根节点 testTag。
    val palette = LocalAppPalette.current
    // Only the LazyColumn scrolls, so the page bar stays fixed at the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .testTag("screen_about"),
    ) {
        // 页面标题:返回 + 标题。
        PageBar(
            title = stringResource(R.string.about_title),
            nav = PageNav.Back,
            onNav = remember(navController) { { navController.popBackStack() } },
            navTestTag = "action_back",
        )
        LazyColumn(
            // 标题栏之下占满剩余高度并可滚动。
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 20.dp)
                .testTag("changelog_list"),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The header item has no key, so it is tracked by its position at the head of the
            // list.
            item { AboutHeader(palette) }
            // Each versionCode is used as a LazyColumn key, so two entries with the same
            // versionCode would clash, because lazy keys must be unique.
            items(changelog, key = { it.versionCode }) { entry -> ChangelogCard(entry) }
            // The fixed key keeps the credits item stable as the number of changelog entries
            // changes.
            item(key = "font_licenses") {
                // The flag and its toggle are passed in rather than held here, so the expanded
                // state lives in AboutScreen's saveable state.
                FontLicenseCredits(
                    fonts = fonts,
                    expanded = fontLicenseExpanded,
                    onToggle = { fontLicenseExpanded = !fontLicenseExpanded },
                )
            }
        }
    }
}

/**
 * 手绘字体授权展示区:标签列出去重后的授权名,逐行列出字体与作者;
 * 可展开查看 `assets/licenses/HandwritingFonts-OFL.txt` 中的授权全文。
 */
@Composable
private fun FontLicenseCredits(
    fonts: List<FontCatalog.Entry>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val palette = LocalAppPalette.current
    val context = LocalContext.current
    // The licence names are deduplicated before joining, so fonts licensed A, A, B give the label
    // text "A, B".
    Column(Modifier.fillMaxWidth().testTag("about_font_licenses")) {
        // 授权标签:标题 + 去重后的授权名列表。
        TapeLabel(
            stringResource(R.string.about_font_licenses),
            Modifier.padding(top = 24.dp, bottom = 8.dp),
            fonts.map { it.license }.distinct().joinToString(),
            tone = TapeTone.Sage,
        )
        for (font in fonts) {
            // 每行字体下衬分隔线。
            Row(
                Modifier
                    .fillMaxWidth()
                    .paperRule(palette.line)
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weights give the font name 40% of the row's width and the author text 60%.
                Text(font.name, Modifier.weight(0.4f), fontSize = 15.sp, color = palette.ink)
                Text(
                    stringResource(R.string.about_font_author, font.author),
                    Modifier.weight(0.6f),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    color = palette.ink3,
                )
            }
        }
        // 展开 / 收起授权全文的开关,文案随展开态切换。
        TextAction(
            text = stringResource(
                if (expanded) R.string.about_font_license_hide else R.string.about_font_license_show
            ),
            onClick = onToggle,
            testTag = "action_about_font_license",
            modifier = Modifier.padding(top = 4.dp),
            tone = TextTone.Go,
        )
        // Because the remember sits inside this branch, collapsing removes it from composition,
        // and the next expand reads the asset again.
        if (expanded) {
            // 授权全文是内置资产,按 context 缓存,重组时不重读。
            val licenseText = remember(context) {
                context.assets.open("licenses/HandwritingFonts-OFL.txt")
                    .bufferedReader().use { it.readText() }
            }
            Text(
                licenseText,
                Modifier.padding(top = 4.dp).testTag("about_font_license_text"),
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
                color = palette.ink2,
            )
        }
    }
}

/**
 * Renders one version as a header row with the version name and date, then its items grouped by
 * kind.
 */
@Composable
fun ChangelogCard(entry: ChangelogEntry, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    // 每个版本下衬分隔线。
    Column(modifier.fillMaxWidth().paperRule(palette.line).padding(bottom = 8.dp)) {
        // 版本号占满行内剩余宽度,日期靠右。
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the version name take whatever width the date leaves.
            Text(
                text = entry.versionName,
                style = appNumStyle(19.sp, color = palette.ink),
                modifier = Modifier.weight(1f),
            )
            // 发布日期。
            Text(
                entry.date.toString(),
                fontSize = 13.sp,
                color = palette.ink3,
            )
        }
        // 有至少一个非 note 分类时,每段先给色点 + 分类标题,下挂该类条目;
        // 全是 note 则保持扁平列表、不画色点。
        val sections = entry.items.grouped()
        // Given sections Feat with 2 rows and Note with 1 row, this is true: the Feat rows get a
        // dot and a title, and the Note row is printed flat without a header.
        val hasKindBullets = sections.any { it.first != ChangelogKind.Note }
        for ((kind, rows) in sections) {
            // The Note check also keeps titleRes and dot from ever being called with Note, since
            // both throw for it.
            if (hasKindBullets && kind != ChangelogKind.Note) {
                // 色点略微旋转 -8°。
                Row(Modifier.padding(top = 6.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The dot is a 10 dp square turned 8 degrees counter-clockwise and filled with
                    // the kind's colour.
                    Box(Modifier.size(10.dp).rotate(-8f).background(kind.dot()))
                    Text(
                        text = stringResource(kind.titleRes()),
                        modifier = Modifier.padding(start = 6.dp),
                        fontSize = 13.sp,
                        color = palette.ink2,
                    )
                }
            }
            // Rows are indented 16 dp whether or not a section header was drawn above them.
            for (row in rows) {
                Text(
                    "·  $row",
                    Modifier.padding(start = 16.dp, top = 2.dp),
                    fontSize = 15.sp,
                    lineHeight = 23.sp,
                    color = palette.ink,
                )
            }
        }
    }
}

// 分类标题的字符串资源;note 没有分类标题。
private fun ChangelogKind.titleRes(): Int = when (this) {
    // Maps each kind to its section-title resource. Note throws IllegalStateException, so callers
    // must filter it out first.
    ChangelogKind.Feat -> R.string.changelog_kind_feat
    ChangelogKind.Improve -> R.string.changelog_kind_improve
    ChangelogKind.Fix -> R.string.changelog_kind_fix
    ChangelogKind.Note -> error("note 没有分类标题")
}

/**
 * This is composable only because it reads the palette from LocalAppPalette. The colours therefore
 * follow the current theme.
 */
@Composable
private fun ChangelogKind.dot(): Color {
    val palette = LocalAppPalette.current
    return when (this) {
        ChangelogKind.Feat -> palette.coral
        ChangelogKind.Improve -> palette.mustard
        ChangelogKind.Fix -> palette.sage
        // Reaching this branch throws IllegalStateException, so only non-Note kinds may ask for a
        // dot.
        ChangelogKind.Note -> error("note 没有色点")
    }
}

/** The app version over the changelog's tape label. */
@Composable
private fun AboutHeader(palette: AppPalette) {
    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Text(
            stringResource(R.string.about_version, "0.1.896"),
            style = appNumStyle(15.sp, color = palette.ink2),
        )
        TapeLabel(stringResource(R.string.about_changelog), Modifier.padding(top = 16.dp, bottom = 4.dp))
    }
}
