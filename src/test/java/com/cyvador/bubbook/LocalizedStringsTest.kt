package com.cyvador.bubbook

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalizedStringsTest {
    private fun localized(tag: String): Context {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val cfg = Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return app.createConfigurationContext(cfg)
    }

    @Test
    fun fourLanguagesResolveWithFormatArguments() {
        val zh = localized("zh-CN")
        val en = localized("en")
        assertEquals("第 2/4 剂", zh.getString(R.string.vaccine_dose, 2, 4))
        assertEquals("Dose 2 of 4", en.getString(R.string.vaccine_dose, 2, 4))
        assertEquals("删除“奶瓶”？", zh.getString(R.string.pack_delete_title, "奶瓶"))
        assertEquals("Last feed ended on: Left", en.getString(R.string.record_last_ended, en.getString(R.string.form_side_left)))
        assertEquals("1 more item", en.resources.getQuantityString(R.plurals.home_checklist_more_items, 1, 1))
        assertEquals("3 more items", en.resources.getQuantityString(R.plurals.home_checklist_more_items, 3, 3))
        assertFalse(zh.resources.getBoolean(R.bool.food_names_english))
        assertTrue(en.resources.getBoolean(R.bool.food_names_english))
        assertEquals("日付を変更", localized("ja").getString(R.string.diary_change_day))
        assertEquals("날짜 변경", localized("ko").getString(R.string.diary_change_day))
    }
}
