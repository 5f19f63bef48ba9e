/*
 * Checks relation labels and maps failures to string resources. require and stamp throw
 * IllegalStateException whose message is EMPTY or TOO_LONG, and messageRes turns that message back
 * into a resource id.
 */
package com.cyvador.bubbook.data.babies

import com.cyvador.bubbook.R

object BabyRelation {
    const val MAX_LENGTH = 20
    const val EMPTY = "empty"
    const val TOO_LONG = "too_long"

    /** Non-blank and <= MAX_LENGTH chars, else throws carrying EMPTY / TOO_LONG. */
    fun require(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) error(EMPTY)
        // Length counts UTF-16 chars, so a label of 11 emoji (22 chars) is too long.
        if (t.length > MAX_LENGTH) error(TOO_LONG)
        return t
    }

    // blank => (null, null); non-blank => (userId, require(relation)).
    fun stamp(userId: String, relation: String?): Pair<String?, String?> {
        // For example, stamp("u1", "  ") returns (null, null) and stamp("u1", " Dad ") returns
        // ("u1", "Dad").
        val t = relation?.trim().orEmpty()
        if (t.isEmpty()) return null to null
        return userId to require(t)
    }

    fun messageRes(error: IllegalStateException): Int =
        if (error.message == TOO_LONG) R.string.relation_too_long else R.string.relation_required
}
