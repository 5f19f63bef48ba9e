package com.cyvador.bubbook

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun resourcesApkKeepsTheCommittedIds() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("app_name", context.resources.getResourceEntryName(R.string.app_name))
        assertEquals("Bubbook", context.getString(R.string.app_name)) // Robolectric runs in en-US: values-en
    }
}
