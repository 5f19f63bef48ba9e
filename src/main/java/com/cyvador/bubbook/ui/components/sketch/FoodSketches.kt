/*
 * Draws a food category's sketch as an icon. The category string picks an illustration kind, and
 * `illustrationFill` turns that kind and the palette's `night` value into the fill color. The same
 * string also picks the fill and stroke path lists, which go to `sketchVector` along with the ink
 * color. Both lookups accept the same ten keys and throw `IllegalStateException` for any other
 * string, so a new category has to be added to both `when` blocks.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun FoodCategoryIllustration(category: String, size: Dp, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    val fill =
        category
            .let(::foodFillKind)
            .let { illustrationFill(it, palette.night) }
    val ink = palette.ink
    // The vector is remembered with category, fill and ink as keys, so a palette change that
    // alters either color rebuilds it. The name passed in is "food_" plus the category, for
    // example "food_egg".
    val vector =
        remember(category, fill, ink) {
            sketchVector(
                "food_$category",
                foodCategoryPaths(category),
                fill,
                ink,
            )
        }
    // `Color.Unspecified` stops `Icon` from tinting, so the fill and ink colors built into the
    // vector show as drawn. The null `contentDescription` leaves the icon without an accessibility
    // label.
    Icon(
        imageVector = vector,
        contentDescription = null,
        modifier = modifier.size(size),
        tint = Color.Unspecified,
    )
}

/**
 * Picks which illustration kind's fill a category borrows. For example, "bean" takes Growth's fill
 * and "dairy" takes Bottle's. An unknown category throws instead of falling back to a default.
 */
private fun foodFillKind(category: String): IllustrationKind =
    when (category) {
        "egg",
        "grain",
        "nut",
        "custom",
        -> IllustrationKind.Food

        "meat",
        "veg",
        "fruit",
        -> IllustrationKind.Drop

        "dairy",
        "seafood",
        -> IllustrationKind.Bottle

        "bean",
        -> IllustrationKind.Growth

        else -> throw IllegalStateException("未知食物分类: $category")
    }

/**
 * In most branches the main shape string goes into `fill` and is also the first entry in `stroke`,
 * followed by detail lines. "fruit" borrows the custom "apple" sketch, and "custom" reuses the
 * generic Food illustration paths.
 */
fun foodCategoryPaths(category: String): SketchPaths =
    when (category) {
        "egg" -> {
            val egg =
                "M24 6 C15 6 9 19 9 28 a15 15 0 0 0 30 0 C39 19 33 6 24 6z"
            SketchPaths(
                fills = listOf(EGG_YOLK),
                strokes = listOf(egg, EGG_YOLK, "M15 22 q1 -6 5 -9"),
            )
        }
        "dairy" -> {
            val carton = "M14 18 h20 v24 h-20z"
            SketchPaths(
                fills = listOf(carton),
                strokes = listOf(carton, "M14 18 l4 -8 h12 l4 8", "M18 10 v-4 h12 v4", "M14 28 q5 -3 10 0 q5 3 10 0"),
            )
        }
        "meat" -> {
            val drumstick = "M30 7 C40 7 44 18 38 26 C34 31 27 31 23 27 C19 22 21 9 30 7z"
            SketchPaths(
                fills = listOf(drumstick),
                strokes = listOf(drumstick, "M23 27 L14 36", "M14 36 a3 3 0 1 0 -4.5 2.5 a3 3 0 1 0 3 4.5 a3 3 0 1 0 1.5 -7z", "M28 13 q-3 3 -2 8"),
            )
        }
        "fruit" -> customSketchPaths("apple")
        "seafood" -> {
            val fish = "M7 24 C13 14 29 12 36 24 C29 36 13 34 7 24z"
            SketchPaths(
                fills = listOf(fish),
                strokes = listOf(fish, "M36 24 L44 16 L43 32 Z", "M20 18 q3 6 0 12", "M25 21 q2 1 0 3 M29 24 q2 1 0 3", "M12.8,22 a1.2,1.2 0 1,0 2.4,0 a1.2,1.2 0 1,0 -2.4,0 Z"),
            )
        }
        "veg" -> {
            val carrot = "M27 14 C33 13 37 17 36 22 L12 41 C10 42 9 41 10 39 Z"
            SketchPaths(
                fills = listOf(carrot),
                strokes = listOf(carrot, "M33 16 q1 -8 7 -10 M34 17 q6 -4 10 -1 M32 15 q-2 -6 1 -10", "M23 23 l4 3 M18 30 l3 2.5 M27 18 l2 1.5"),
            )
        }
        "grain" -> {
            // One string holds six leaf halves and a tip as separate closed subpaths, so a single
            // fill entry covers all of them. The stalk line comes before the ear in the stroke
            // list.
            val ear =
                "M24 20 q-8 0 -9 -7 q7 0 9 7z M24 20 q8 0 9 -7 q-7 0 -9 7z M24 28 q-8 0 -9 -7 q7 0 9 7z " +
                    "M24 28 q8 0 9 -7 q-7 0 -9 7z M24 36 q-8 0 -9 -7 q7 0 9 7z M24 36 q8 0 9 -7 q-7 0 -9 7z " +
                    "M24 13 q-4 -5 0 -9 q4 4 0 9z"
            SketchPaths(
                fills = listOf(ear),
                strokes = listOf("M24 44 V13", ear),
            )
        }
        "bean" -> {
            val pod = "M6 32 C12 17 31 10 43 12 C39 25 21 36 6 32z"
            SketchPaths(
                fills = listOf(pod),
                strokes =
                    listOf(
                        pod,
                        "M13,27 a3.5,3.5 0 1,0 7,0 a3.5,3.5 0 1,0 -7,0 Z",
                        "M21,22.5 a3.5,3.5 0 1,0 7,0 a3.5,3.5 0 1,0 -7,0 Z",
                        "M29,18 a3.5,3.5 0 1,0 7,0 a3.5,3.5 0 1,0 -7,0 Z",
                        "M43 12 q2 -4 -1 -7",
                    ),
            )
        }
        "nut" -> {
            val nut = "M23 6 c-6 0 -9 6 -7 11 c1 3 1 5 -1 8 c-3 6 0 16 9 16 c8 0 11 -9 8 -15 c-2 -3 -2 -5 0 -8 c3 -6 -2 -12 -9 -12z"
            SketchPaths(
                fills = listOf(nut),
                strokes = listOf(nut, "M20 13 l2 1 M25 11 l1 2 M19 32 l2 1 M26 30 l1 2 M22 37 l2 0"),
            )
        }
        "custom" -> illustrationPaths(IllustrationKind.Food)
        else -> throw IllegalStateException("未知食物分类: $category")
    }

/**
 * A circle of radius 7 centred on (24,29), drawn as two half-circle arcs. The egg uses it in both
 * its fill and stroke lists.
 */
private const val EGG_YOLK = "M17,29 a7,7 0 1,0 14,0 a7,7 0 1,0 -14,0 Z"
