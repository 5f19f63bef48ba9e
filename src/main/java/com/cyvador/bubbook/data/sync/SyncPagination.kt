/*
 * Pulls rows page by page after a revision cursor, checking and advancing the cursor per row
 * before applying each page.
 */
package com.cyvador.bubbook.data.sync

internal suspend fun <T : Any> pullRevisionPages(
    afterRevision: Long,
    throughRevision: Long,
    revisionOf: (T) -> Long,
    fetchPage: suspend (afterRevision: Long, throughRevision: Long) -> List<T>,
    applyPage: suspend (List<T>) -> Unit,
) {
    require(afterRevision >= 0L && throughRevision >= afterRevision) { "同步版本范围无效" }
    var cursor = afterRevision
    while (cursor < throughRevision) {
        val page = fetchPage(cursor, throughRevision)
        // An empty page ends the pull even if throughRevision was not reached.
        if (page.isEmpty()) break
        page.forEach { row ->
            val revision = revisionOf(row)
            // Revisions must rise strictly within (cursor, throughRevision]: cursor 5, through 9,
            // rows 6 and 8 move the cursor to 8.
            check(revision > cursor && revision <= throughRevision) { "服务器同步分页版本无效" }
            cursor = revision
        }
        applyPage(page)
    }
}
