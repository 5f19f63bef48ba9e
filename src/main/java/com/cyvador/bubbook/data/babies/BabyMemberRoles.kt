/*
 * Fixed role strings saved in the membership role column.
 */
package com.cyvador.bubbook.data.babies

/** Role strings stored in baby_members.role. */
object BabyMemberRoles {
    const val OWNER = "owner"
    const val MEMBER = "member"
}
