/*
 * Persists one app-wide grams-per-can integer in the formula_can DataStore, reading a single
 * snapshot through first() and writing only after range validation.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.cyvador.bubbook.data.inventory.FormulaCanLogic
import kotlinx.coroutines.flow.first

/**
 * 奶粉单罐克数（每罐克数）全局默认。整个 app 一个值——不分婴儿。
 */

internal val Context.formulaCanDataStore by preferencesDataStore(name = "formula_can")

object FormulaCanStore {

    // This single key is shared by every baby because the value is global.
    private val lastKey = intPreferencesKey("lastGramsPerCan")

    /** 最近一次记住的单罐克数，null = 从未记住。 */
    suspend fun lastGramsPerCan(context: Context): Int? =
        context.formulaCanDataStore.data.first()[lastKey]

    /** 记住单罐克数。 */
    suspend fun setLastGramsPerCan(context: Context, gramsPerCan: Int) {
        // Throws IllegalArgumentException before touching the store when the value is outside
        // FormulaCanLogic.GRAMS_RANGE.
        require(gramsPerCan in FormulaCanLogic.GRAMS_RANGE) { "每罐克数须在 1–5000 之间" }
        context.formulaCanDataStore.edit { it[lastKey] = gramsPerCan }
    }
}
