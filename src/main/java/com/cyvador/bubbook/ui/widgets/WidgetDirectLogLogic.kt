/*
 * Pure decision helpers behind the home-screen widget's one-tap logging. They clamp the bottle
 * volume, pick which formula can, milk lot or diaper pack to deduct from, gate each request
 * through a pending-confirm stage, and assemble the trace and record pair to persist. A caller
 * resolves the ml with resolveWidgetBottleMl, gets a WidgetStockDecision from
 * decideBottleWidgetStock or decideDiaperWidgetStock, passes it to widgetLogStage, and calls the
 * matching build function only when the stage is Save. No function here touches storage or shared
 * state.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.inventory.FormulaCanLogic
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.inventory.pickDefaultDeductId
import com.cyvador.bubbook.data.inventory.pickDefaultDiaperId
import com.cyvador.bubbook.data.inventory.pickDefaultFormulaId
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.ui.record.snapBottleMl
import java.util.UUID

/** 待确认时长（毫秒） */
const val WIDGET_PENDING_DURATION_MS = 6000L

/**
 * Windows in milliseconds for debouncing taps, showing a stock warning and showing a confirmation.
 */
const val WIDGET_DEBOUNCE_MS = 2000L
const val WIDGET_STOCK_WARN_DURATION_MS = 8000L
const val WIDGET_CONFIRM_DURATION_MS = 4000L

/**
 * Bottle volume range and step for stepWidgetBottleMl and resolveWidgetBottleMl; the decide and
 * build functions also reject any ml above the maximum.
 */
const val WIDGET_BOTTLE_ML_MIN = 10
const val WIDGET_BOTTLE_ML_MAX = 400
const val WIDGET_BOTTLE_ML_STEP = 10

/** 按 delta 调整喂奶毫升，吸附到 10ml 步进（边界钳到 10~400） */
fun stepWidgetBottleMl(currentMl: Int, delta: Int): Int =
    snapBottleMl(currentMl + delta, WIDGET_BOTTLE_ML_MIN, WIDGET_BOTTLE_ML_MAX, WIDGET_BOTTLE_ML_STEP)

/**
 * 解析实际使用的喂奶 ml：草稿与当前 base 签名对齐才用草稿（钳到 10~400），否则用 base。
 */
fun resolveWidgetBottleMl(
    baseMl: Int,
    draftMl: Int?,
    draftBaseSignature: String?,
    currentBaseSignature: String,
): Int {
    // A draft counts only while its signature still equals the current base, so a stale draft
    // falls back to baseMl. For example, a draft of 450 with matching signatures yields 400, and
    // any draft with a mismatched signature yields baseMl unchanged.
    return if (draftMl != null && draftBaseSignature == currentBaseSignature)
        draftMl.coerceIn(WIDGET_BOTTLE_ML_MIN, WIDGET_BOTTLE_ML_MAX)
    else baseMl
}

/**
 * 瓶喂按奶种判定默认扣减对象并校验余量。
 * · 奶粉：候选为未删除、usedIn=bottle_formula 且有余量的罐（已开罐在前，未开罐在后）；上一条奶粉瓶喂的 supplyItemId 作为偏好。
 * · 母乳袋：候选为未删除、available、未过期且有余量的批次；上一条瓶喂的 lotId 作为偏好。
 * · 无偏好且无候选 → NoDeduction；选不出或余量不足 → StockShort；其它奶种 → NoDeduction。
 * 不写库，纯判定。
 */
fun decideBottleWidgetStock(
    bottleType: String,
    ml: Int,
    lastBottle: BottleRecordData?,
    formulaSupplies: List<HouseholdSupplyItemEntity>,
    usableLots: List<MilkInventoryLotEntity>,
    nowMs: Long,
): WidgetStockDecision {
    // Throws IllegalStateException for an ml of zero, a negative ml or one above 400, before any
    // branch runs.
    check(ml in 1..WIDGET_BOTTLE_ML_MAX) { "瓶喂毫升不在有效范围: $ml" }
    return when (bottleType) {
        "奶粉" -> {
            val usable = formulaSupplies.filter { !it.deleted && it.usedIn == "bottle_formula" && it.remainingQty > 0 }
            // Opened cans come first, in the order FormulaCanLogic returns them, followed by
            // unopened ones (openedOn null), so the picker sees that order.
            val opened = FormulaCanLogic.openedCans(usable) + usable.filter { it.openedOn == null }
            val preferred = lastBottle?.takeIf { it.bottleType == "奶粉" }?.supplyItemId
            when {
                // With nothing to deduct from and no earlier preference, the feed is logged
                // without a deduction rather than flagged short. A preference with an empty list
                // still goes to the picker.
                preferred == null && opened.isEmpty() -> WidgetStockDecision.NoDeduction
                else -> {
                    val id = pickDefaultFormulaId(opened, preferred)
                        ?: return WidgetStockDecision.StockShort
                    val owner = opened.first { it.id.toString() == id }
                    // Grams come from SupplyDeduct.formulaGrams for this can. The 1e-9 tolerance
                    // lets a remaining amount that equals the need after floating-point rounding
                    // still pass.
                    val grams = SupplyDeduct.formulaGrams(owner, ml)
                    if (owner.remainingQty + 1e-9 >= grams) WidgetStockDecision.DeductFormula(id, grams)
                    else WidgetStockDecision.StockShort
                }
            }
        }
        "母乳袋" -> {
            val usable = usableLots.filter {
                // Expiry is checked against nowMs, so the same lot can pass on one call and be
                // dropped on a later one.
                !it.deleted && it.status == "available" && !MilkExpiry.shouldExpire(it, nowMs) && it.remainingMl > 0
            }
            val preferred = lastBottle?.lotId
            when {
                preferred == null && usable.isEmpty() -> WidgetStockDecision.NoDeduction
                else -> {
                    val id = pickDefaultDeductId(usable.map { it.id.toString() }, preferred)
                        ?: return WidgetStockDecision.StockShort
                    val owner = usable.first { it.id.toString() == id }
                    // Lots are deducted in ml directly. A lot with 80 ml left and a 120 ml feed
                    // gives StockShort, not a partial deduction.
                    if (owner.remainingMl >= ml) WidgetStockDecision.DeductLot(id, ml) else WidgetStockDecision.StockShort
                }
            }
        }
        else -> WidgetStockDecision.NoDeduction
    }
}

/**
 * 换尿布判定默认扣减对象（每次整片扣一片）。
 * · 候选 = 未删除 usedIn=diaper 且 remainingQty≥1。
 * · 上次换尿布所用款的 size 作为挑选参考。
 * · 无上次记录 且 无可用 → NoDeduction；调 pickDefaultDiaperId 未命中 → StockShort。
 * 不写库，纯判定。
 */
fun decideDiaperWidgetStock(
    lastDiaper: DiaperRecordData?,
    allDiaperSupplies: List<HouseholdSupplyItemEntity>,
): WidgetStockDecision {
    // diapers keeps empty packs too, so the previous pack's size can still be found after it runs
    // out; usable keeps only packs with at least one piece.
    val diapers = allDiaperSupplies.filter { !it.deleted && it.usedIn == "diaper" }
    val usable = diapers.filter { it.remainingQty >= 1.0 }
    val preferredId = lastDiaper?.supplyItemId
    if (preferredId == null && usable.isEmpty()) return WidgetStockDecision.NoDeduction
    val prevSize = preferredId
        ?.let { id -> diapers.firstOrNull { it.id.toString() == id }?.size }
    // A null from the picker means StockShort; any hit always deducts exactly 1.0 piece.
    val id = pickDefaultDiaperId(usable, preferredId, prevSize)
        ?: return WidgetStockDecision.StockShort
    return WidgetStockDecision.DeductDiaper(id, 1.0)
}

/**
 * 把已确认的瓶喂与库存判定组装成可写库的记录。
 * StockShort 与 DeductDiaper 不属于瓶喂可落库的判定，遇到即抛异常。
 * 不写库，纯确定性组装。
 */
fun buildWidgetBottleSave(
    babyId: UUID,
    bottleType: String,
    ml: Int,
    decision: WidgetStockDecision,
    nowMs: Long,
): Pair<TraceEntity, BottleRecordData> {
    // These guards repeat the decide-time checks, so a bad call fails before any id or record is
    // created.
    check(bottleType.isNotBlank()) { "瓶喂类型不能为空" }
    check(ml in 1..WIDGET_BOTTLE_ML_MAX) { "瓶喂毫升不在有效范围: $ml" }
    check(decision !is WidgetStockDecision.StockShort) { "库存余量不足不能直接写库" }
    // A fresh random UUID is made on every call, so calling twice yields two distinct traces.
    val base = TraceEntity(UUID.randomUUID(), babyId, "bottle", nowMs, "", "", "")
    // Start and feed times are both nowMs; only the deduction fields differ between branches.
    val data = when (decision) {
        is WidgetStockDecision.NoDeduction ->
            BottleRecordData(bottleType = bottleType, amountMl = ml, startTime = nowMs, endTime = nowMs)
        is WidgetStockDecision.DeductFormula -> BottleRecordData(
            bottleType = bottleType, amountMl = ml, startTime = nowMs, endTime = nowMs,
            supplyItemId = decision.itemId, supplyDeductQty = decision.grams,
        )
        is WidgetStockDecision.DeductLot -> BottleRecordData(
            bottleType = bottleType, amountMl = ml, startTime = nowMs, endTime = nowMs,
            lotId = decision.lotId,
        )
        is WidgetStockDecision.DeductDiaper,
        is WidgetStockDecision.StockShort -> error("瓶喂库存判定类型不符: $decision")
    }
    return base to data
}

/**
 * 把已确认的换尿布决策组装成可写库记录。尿量继承上次换尿布的 amount（无效或无上次记录默认 medium）。
 * DeductDiaper → 其目标与数量；NoDeduction → null/null（不扣）；其它判定抛异常。
 */
fun buildWidgetDiaperSave(
    babyId: UUID,
    diaperType: String,
    lastDiaper: DiaperRecordData?,
    decision: WidgetStockDecision,
    nowMs: Long,
): Pair<TraceEntity, DiaperRecordData> {
    // Only pee, poop or mixed are accepted; any other value throws.
    check(diaperType in setOf("pee", "poop", "mixed")) { "未知尿布类型: $diaperType" }
    check(decision !is WidgetStockDecision.StockShort) { "库存余量不足不能直接写库" }
    val validAmounts = setOf("less", "medium", "more")
    // The amount carries over from the last change when it is less, medium or more; null or any
    // other value becomes medium.
    val amount = lastDiaper?.amount?.takeIf { it in validAmounts } ?: "medium"
    // NoDeduction leaves the item and quantity null, while a bottle decision throws here.
    val (supplyItemId, qty) = when (decision) {
        is WidgetStockDecision.NoDeduction -> null to null
        is WidgetStockDecision.DeductDiaper -> decision.itemId to decision.qty
        else -> error("尿布库存判定类型不符: $decision")
    }
    val base = TraceEntity(UUID.randomUUID(), babyId, "diaper", nowMs, "", "", "")
    val data = DiaperRecordData(diaperType, null, null, null, amount, supplyItemId, qty)
    return base to data
}

/**
 * 计时器耗时格式化：满 1 小时 → hourMinFmt(时, 分)，否则 minFmt(总分钟)。
 * 文案由调用方以 lambda 传入。
 */
fun formatWidgetMinutes(
    totalSeconds: Int,
    minFmt: (Int) -> String,
    hourMinFmt: (Int, Int) -> String,
): String {
    // Negative input counts as zero, and seconds are floored to whole minutes. For example, 3725 s
    // gives 62 min, so h=1 and m=2 and hourMinFmt(1, 2) runs; 59 s gives minFmt(0).
    val totalMin = totalSeconds.coerceAtLeast(0) / 60
    val h = totalMin / 60
    val m = totalMin % 60
    return if (h > 0) hourMinFmt(h, m) else minFmt(totalMin)
}

/**
 * 计时器分钟 tick 间隔：距离下一个整分钟的毫秒，钳 [1s, 60s]。
 * 已累计 elapsedSec 加上自 runningSinceMs 起的运行时长（负值按 0 计）。
 */
fun msUntilNextWidgetMinute(elapsedSec: Int, runningSinceMs: Long, nowMs: Long): Long {
    // Running time in ms since runningSinceMs; a start in the future counts as zero.
    val baseSec = (nowMs - runningSinceMs).coerceAtLeast(0L)
    // Despite its name, totalSec holds milliseconds: elapsedSec is scaled by 1000 and the running
    // ms are added.
    val totalSec = elapsedSec.coerceAtLeast(0).toLong() * 1000L + baseSec
    // delay 到下一个整分钟跨越
    val msIntoMinute = totalSec % 60_000L
    // Example: 90 s elapsed and 500 ms running gives 90500 ms, which is 30500 ms into the minute,
    // so the next tick is 29500 ms away. The clamp keeps the delay at 1 s or more when the
    // boundary is just ahead.
    val toNextMinute = 60_000L - msIntoMinute
    return toNextMinute.coerceIn(1_000L, 60_000L)
}

/**
 * 复合喂奶按钮的模式：
 *   亲喂 session 在跑 → 亲喂（BREAST）
 *   用户有设置 → 用它
 *   latest-wins：亲喂末条时间更近 → 亲喂，否则瓶喂
 *   无历史（双 null）→ 瓶喂
 */
fun resolveComboFeedMode(
    userOverride: ComboFeedMode?,
    breastSessionActive: Boolean,
    latestBottleMs: Long?,
    latestBreastMs: Long?,
): ComboFeedMode {
    // A running breast session wins even over a user override.
    if (breastSessionActive) return ComboFeedMode.BREAST
    if (userOverride != null) return userOverride
    // Missing timestamps count as Long.MIN_VALUE, so any breast time beats a missing bottle time.
    // A tie, or both timestamps missing, gives BOTTLE.
    return if ((latestBreastMs ?: Long.MIN_VALUE) > (latestBottleMs ?: Long.MIN_VALUE)) ComboFeedMode.BREAST
    else ComboFeedMode.BOTTLE
}

/**
 * 判定 widget 记录请求所处阶段：首次请求（无 confirmationId）进入待确认，
 * 带 confirmationId 且与仍有效的待确认一致时落库；库存不足转为提示。
 */
internal fun widgetLogStage(
    pending: WidgetPendingState?,
    confirmationId: String?,
    nowMs: Long,
    babyId: String,
    base: String,
    type: String,
    ml: Int?,
    stock: WidgetStockDecision,
): WidgetLogStage {
    // A pending state counts only when isActive accepts nowMs, babyId and base; a null pending
    // counts as inactive.
    val pendingActive = pending?.isActive(nowMs, babyId, base) == true
    // 待确认已失效或与请求不一致 → 幂等丢弃
    if (confirmationId != null && (!pendingActive
            || pending?.id != confirmationId
            || pending?.type != type || pending?.ml != ml)
    ) return WidgetLogStage.Ignore
    // 首次请求却已有待确认 → 忽略
    if (confirmationId == null && pendingActive) return WidgetLogStage.Ignore
    return when {
        // Stock shortage is checked before the confirmation path, so both a first tap and a
        // confirming tap become StockWarn.
        stock == WidgetStockDecision.StockShort -> WidgetLogStage.StockWarn
        confirmationId == null -> WidgetLogStage.Pending
        else -> WidgetLogStage.Save
    }
}
