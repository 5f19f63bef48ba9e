/*
 * Display helpers for supplies: add a pending deduction to the shown balance, round quantities to
 * tenths, and turn a gram amount of formula into scoops and water.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.util.Locale

/** 展示余额 = DB 库存 + 当前编辑中暂存扣减。 */
fun displaySupplyRemaining(item: HouseholdSupplyItemEntity, loadedItemId: String?, loadedQty: Double): Double =
    if (loadedItemId != null && item.id.toString() == loadedItemId) item.remainingQty + loadedQty else item.remainingQty

/** 格式化 qty 显示：整数无小数位，非整数 1 位小数。 */
fun formatSupplyQty(qty: Double): String {
    // Rounds to tenths first: 2.96 becomes 3.0 and prints as "3", while 2.34 becomes 2.3.
    val r = Math.rint(qty * 10) / 10
    val whole = r.toLong()
    return if (Math.abs(r - whole) < 1e-9) whole.toString() else String.format(Locale.US, "%.1f", r)
}

/** 按勺数换算的冲调约数说明文案。 */
fun formulaApproxText(grams: Double, gramsPerScoop: Double, mlPerScoop: Double, copy: UiCopy): String {
    // Both ratios must be above zero, since gramsPerScoop divides the next line.
    check(!(gramsPerScoop <= 0.0 || mlPerScoop <= 0.0)) { "冲调比必须大于 0" }
    // For example, 27 g at 4.5 g per scoop gives 6 scoops, and at 30 ml per scoop that is 180 ml.
    val scoops = grams / gramsPerScoop
    return copy(R.string.formula_approx, formatSupplyQty(scoops), formatSupplyQty(mlPerScoop * scoops))
}
