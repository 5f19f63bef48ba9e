/*
 * Checks the one-line summary PocketLines.pack builds with English copy. Of six pack items only
 * the last is marked, which leaves five, so the line names the first three and counts the other 2.
 */
package com.cyvador.bubbook.ui.pocket

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "en")
class PocketPackLineTest {
    @Test
    fun packLineNamesFirstThreeItemsNotCarried() {
        val copy = UiCopy.from(ApplicationProvider.getApplicationContext<Application>())
        val pack = UUID.randomUUID()
        val items = listOf("尿裤", "湿巾", "奶瓶", "围兜", "玩具", "外套").mapIndexed { i, name ->
            PackItemEntity(UUID.randomUUID(), pack, UUID.randomUUID(), name, i == 5, i, false, false, 0L, 0L)
        }
        // The names are joined in list order with the separator that appears in the expected
        // string.
        assertEquals("尿裤、湿巾、奶瓶 and 2 more not packed", PocketLines.pack(items, copy))
    }
}
