/*
 * Maps each LegalDoc to an ordered list of title and body string-resource pairs. Privacy always
 * yields the same seven sections. Terms yields four sections, and two of its bodies are chosen by
 * ChannelFeatures.isPlay. The flag is read on every call, so the result follows its value at call
 * time.
 */
package com.cyvador.bubbook.ui.legal

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.payment.ChannelFeatures

const val LEGAL_CONTACT_EMAIL = "contact@mail.example"

/**
 * The when has no else branch, so a new LegalDoc value will not compile until it gets a branch
 * here. Callers receive the sections in this list order.
 */
fun legalSections(doc: LegalDoc): List<LegalSection> = when (doc) {
    // Privacy sections do not depend on the channel, so this list is the same on every call.
    LegalDoc.Privacy -> listOf(
        LegalSection(R.string.legal_privacy_who_title, R.string.legal_privacy_who_body),
        LegalSection(R.string.legal_privacy_what_title, R.string.legal_privacy_what_body),
        LegalSection(R.string.legal_privacy_why_title, R.string.legal_privacy_why_body),
        LegalSection(R.string.legal_privacy_where_title, R.string.legal_privacy_where_body),
        LegalSection(R.string.legal_privacy_child_title, R.string.legal_privacy_child_body),
        LegalSection(R.string.legal_privacy_rights_title, R.string.legal_privacy_rights_body),
        LegalSection(R.string.legal_privacy_perms_title, R.string.legal_privacy_perms_body),
    )
    // 条款按渠道分流：Play 版与其它渠道的会员条款、删除条款正文不同。
    LegalDoc.Terms -> listOf(
        LegalSection(R.string.legal_terms_account_title, R.string.legal_terms_account_body),
        LegalSection(R.string.legal_terms_share_title, R.string.legal_terms_share_body),
        LegalSection(
            R.string.legal_terms_member_title,
            if (ChannelFeatures.isPlay) R.string.legal_terms_play_member_body
            else R.string.legal_terms_member_body,
        ),
        LegalSection(
            R.string.legal_terms_delete_title,
            if (ChannelFeatures.isPlay) R.string.legal_terms_play_delete_body
            else R.string.legal_terms_delete_body,
        ),
    )
}
