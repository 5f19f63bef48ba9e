/*
 * Checks that pullRevisionPages walks the revisions after afterRevision up to throughRevision page
 * by page. Each request starts after the last revision applied. Traced: for rows 3, 5, 6 and 9
 * after revision 2, with pages of two, the first page is 3 and 5. The next request starts after 5
 * and returns 6 and 9. Since 9 is the head, the walk stops after two requests.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncPaginationTest {
    @Test
    fun pagesWalkTheWindowUpToTheHeadRevisionAndRejectRowsOutsideIt() = runBlocking {
        val rows = listOf(3L, 5L, 6L, 9L)
        val asked = mutableListOf<Pair<Long, Long>>()
        val applied = mutableListOf<Long>()
        pullRevisionPages<Long>(
            afterRevision = 2L,
            throughRevision = 9L,
            revisionOf = { it },
            fetchPage = { after, through ->
                asked += after to through
                rows.filter { it > after && it <= through }.take(2)
            },
            applyPage = { applied += it },
        )
        assertEquals(listOf(3L, 5L, 6L, 9L), applied)
        assertEquals(listOf(2L to 9L, 5L to 9L), asked)

        // A page that returns revision 5 when the window ends at 4 falls outside the window, so
        // the call must throw.
        assertThrows(IllegalStateException::class.java) {
            runBlocking {
                pullRevisionPages<Long>(0L, 4L, { it }, { _, _ -> listOf(5L) }, {})
            }
        }
        Unit
    }
}
