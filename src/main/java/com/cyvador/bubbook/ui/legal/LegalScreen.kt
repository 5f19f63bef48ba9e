/*
 * Renders one legal document, either privacy or terms, as a full-screen column with a top bar
 * wired to onBack and a scrolling list below it. The list holds the update note, then a browser
 * link on the privacy page only, then the document's sections, then a link to the other document.
 * The doc argument alone decides the title, the screen test tag, which sections legalSections
 * returns and the target passed to onSwitch. Switching changes no state here: the caller must
 * recompose with the new doc. Only the browser item keeps local state: a remembered flag for the
 * no-browser notice.
 */
package com.cyvador.bubbook.ui.legal

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.payment.ChannelFeatures
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 法律文书阅读页：PageBar 返回 + 可读正文，并可在隐私政策/用户协议间切换。
 * 正文中的邮箱占位符替换为联系地址。
 */
@Composable
fun LegalScreen(doc: LegalDoc, onBack: () -> Unit, onSwitch: (LegalDoc) -> Unit) {
    val p = LocalAppPalette.current
    val title = stringResource(
        if (doc == LegalDoc.Privacy) R.string.legal_privacy_title else R.string.legal_terms_title,
    )
    // other is always the opposite of doc, so Privacy gives Terms and Terms gives Privacy; it
    // drives both the label and the onSwitch target of the last item.
    val other = if (doc == LegalDoc.Privacy) LegalDoc.Terms else LegalDoc.Privacy
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .testTag(if (doc == LegalDoc.Privacy) "screen_privacy" else "screen_terms"),
    ) {
        PageBar(title, PageNav.Back, onBack, navTestTag = "action_back")
        // weight(1f) gives the list all the height left below the bar, so long text scrolls inside
        // the list while the bar stays fixed.
        LazyColumn(
            modifier = Modifier.weight(1f).padding(horizontal = 22.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
        ) {
            item {
                Text(
                    stringResource(R.string.legal_updated),
                    color = p.ink3,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
            // 隐私政策页：展示在线版入口；URL 为空时不显示入口。
            if (doc == LegalDoc.Privacy && ChannelFeatures.privacyPolicyUrl.isNotBlank()) {
                item {
                    val context = LocalContext.current
                    // The flag starts false and only turns true after a failed launch; nothing
                    // here sets it back, so the notice stays as long as this item stays composed.
                    var showNoBrowser by remember { mutableStateOf(false) }
                    val openInBrowserLabel = stringResource(R.string.legal_open_in_browser)
                    TextAction(
                        text = openInBrowserLabel,
                        onClick = {
                            val url = ChannelFeatures.privacyPolicyUrl
                            try {
                                // startActivity throws ActivityNotFoundException when no installed
                                // app handles ACTION_VIEW for the URI; only that exception is
                                // caught, so any other failure propagates.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                )
                            } catch (e: ActivityNotFoundException) {
                                // 无浏览器/处理器：复制链接 + 提示兜底
                                val cm = context.getSystemService(ClipboardManager::class.java)
                                // The URL serves as both the clip label and its text, so the user
                                // can paste it into any browser.
                                cm!!.setPrimaryClip(ClipData.newPlainText(url, url))
                                showNoBrowser = true
                            }
                        },
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                        testTag = "action_privacy_browser",
                    )
                    if (showNoBrowser) {
                        Text(
                            stringResource(R.string.legal_no_browser),
                            color = p.ink3,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                }
            }
            // Keys are section title resource ids, so titles within one document must be distinct,
            // because LazyColumn rejects duplicate keys at runtime.
            items(legalSections(doc), key = { it.title }) { section ->
                Text(
                    stringResource(section.title),
                    color = p.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                )
                // Every body string receives the contact address as its first format argument, so
                // the same address appears in whichever sections reference it.
                Text(
                    stringResource(section.body, "contact@mail.example"),
                    color = p.ink2,
                    fontSize = 14.5.sp,
                    lineHeight = 1.65.em,
                )
            }
            item {
                // The label reuses the other document's title string, so the privacy page ends
                // with the terms title and the terms page with the privacy title.
                val switchText = stringResource(
                    if (other == LegalDoc.Terms) R.string.legal_terms_title
                    else R.string.legal_privacy_title,
                )
                // The test tag follows the target document, matching the screen tag set on the
                // Column once the caller switches.
                TextAction(
                    text = switchText,
                    onClick = { onSwitch(other) },
                    modifier = Modifier.padding(top = 22.dp),
                    testTag = if (other == LegalDoc.Terms) "action_open_terms"
                    else "action_open_privacy",
                )
            }
        }
    }
}
