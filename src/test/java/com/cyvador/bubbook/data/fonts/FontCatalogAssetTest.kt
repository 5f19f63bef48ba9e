package com.cyvador.bubbook.data.fonts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FontCatalogAssetTest {
    @Test
    fun bundledCatalogParsesAndNamesBundledPreviewFonts() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val catalog = FontCatalog.load(context)
        assertEquals(12, catalog.fonts.size)
        for (font in catalog.fonts) {
            val res = context.resources.getIdentifier(font.previewRes, "font", context.packageName)
            assertEquals(font.previewRes, context.resources.getResourceEntryName(res))
        }
    }
}
