/*
 * Builds the food library from two raw meal records, with no UI, and checks how foods count as
 * tried. The first record lists two foods, and the second has only a foodType. The first food is
 * counted as eaten twice, so a meal without a foods list still counts its foodType.
 */
package com.cyvador.bubbook.ui.food

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.food.FoodCatalog
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FoodLibraryTriedTest {
    @Test
    fun triedCountsFoodNamesOfDecodedMeals() {
        val catalog = FoodCatalog.get(ApplicationProvider.getApplicationContext<Application>())
        val records = listOf(
            """{"foodType":"大米","time":1000,"foods":["大米","胡萝卜"]}""" to 1_000L,
            """{"foodType":"大米","time":2000}""" to 2_000L,
        )
        // The zone is fixed to UTC, so the result does not depend on the machine's time zone.
        val library = buildFoodLibrary(catalog, foodEatenOf(foodMealsOf(records)), emptyList(), false, 3_000L, ZoneId.of("UTC"))
        assertEquals(2, library.tried)
        // The count is 2: one from the first meal's foods list and one from the second meal's
        // foodType alone.
        assertEquals(2, library.item("大米")!!.eaten!!.count)
        assertEquals(null, library.groups.firstOrNull { it.category == "custom" })
    }
}
