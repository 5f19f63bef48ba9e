/*
 * Wraps string lookup in a function taking an id and optional format arguments; the companion
 * builds one from Resources, or from a Context passed through forAppLanguage.
 */
package com.cyvador.bubbook.ui.i18n

import android.content.Context
import android.content.res.Resources
import com.cyvador.bubbook.data.datastore.forAppLanguage

/** Resolves string resources, with or without format arguments:
 * `copy(R.string.x)` and `copy(R.string.y, arg)`.
 */
class UiCopy(private val impl: (Int, Array<out Any>) -> String) {
 operator fun invoke(id: Int, vararg args: Any): String = impl(id, args)

 companion object {
 fun from(context: Context): UiCopy {
 val localized = forAppLanguage(context)
 return from(localized.resources)
 }

 fun from(res: Resources): UiCopy = UiCopy { id, args ->
 if (args.isEmpty()) res.getString(id) else res.getString(id, *args)
 }
 }
}
