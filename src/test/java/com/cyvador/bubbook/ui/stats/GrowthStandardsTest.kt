/*
 * Loads the bundled growth standard from assets and checks interpolateSd on its male weight table.
 */
package com.cyvador.bubbook.ui.stats

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GrowthStandardsTest {
    @Test
    fun bandsOfTheBundledStandardInterpolateBetweenMonthRows() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val text = app.assets.open("growth_standards/nhc_wst423_2022.json").bufferedReader().use { it.readText() }
        val weight = parseGrowthStandards(text).tables.male.weight
        val month0 = weight.rows[0].sd
        val month1 = weight.rows[1].sd
        // Age 0.5 is halfway between month rows 0 and 1, so each SD value should be the mean of
        // those two rows. Index 3 is compared within 1e-9.
        val half = interpolateSd(weight, 0.5)!!
        assertEquals((month0[3] + month1[3]) / 2, half[3], 1e-9)
        // An age past maxAgeMonths gives null, not an extrapolated band.
        assertNull(interpolateSd(weight, weight.maxAgeMonths + 1.0))
    }
}
