/*
 * Handles home-screen widget taps: opening the main screen, stepping a per-widget bottle volume
 * draft, and building a candidate record for a bottle or diaper log. Both bottle paths compute the
 * same snapshot signature from the latest bottle trace and its resolved preset. They pass it to
 * resolveWidgetBottleMl along with the draft's stored base signature, so stepping and logging read
 * the draft the same way. Repository reads run on Dispatchers.IO.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.record.resolveBottlePreset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

// 打开主界面；带 type 时直接打开对应记录表单，此时必须指定宝宝。
fun openMain(
    context: Context,
    type: String? = null,
    babyId: String? = null,
) {
    val intent = Intent(context, MainActivity::class.java)
    // NEW_TASK is required when starting an activity from a non-activity context such as a widget;
    // SINGLE_TOP reuses the instance already on top instead of stacking another.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    if (type != null) {
        intent.putExtra("open_record", type)
        // Throws IllegalStateException before startActivity, so a form request without a baby
        // never launches anything.
        checkNotNull(babyId) { "打开表单必须带 babyId" }
        intent.putExtra("widget_baby_id", babyId)
    }
    context.startActivity(intent)
}

internal suspend fun stepBottleWidget(
    context: Context,
    glanceId: GlanceId,
    delta: Int,
) {
    // Returns silently when the widget or its bound baby cannot be resolved, leaving the draft
    // untouched.
    val widget = callbackWidget(context, glanceId) ?: return
    val baby = resolveBoundWidgetBaby(context, glanceId, widget) ?: return
    val prefs = readWidgetPrefs(context, glanceId)

    // 确认窗口内点 +/- 不生效。
    val nowMs = System.currentTimeMillis()
    val state = readWidgetConfirm(prefs, "bottle")
    // Only a confirmation belonging to this same baby blocks the step; a pending confirmation for
    // another baby lets it through.
    if (state != null && state.babyId == baby.id.toString() && state.isActive(nowMs)) return

    val latestTrace =
        withContext(Dispatchers.IO) {
            TraceRepository(context).observeLatestBottleEntity(baby.id).first()
        }
    val latestBottle = decodeBottleSafe(latestTrace)
    val (_, presetMl) = resolveBottlePreset(latestBottle)
    // The signature changes whenever the latest trace id or the preset volume changes.
    val snapshotId = bottleBaseSignature(latestTrace?.id?.toString(), presetMl)
    val draft = readBottleDraft(prefs)
    val currentMl = resolveWidgetBottleMl(presetMl, draft.ml, draft.baseSignature, snapshotId)
    val nextMl = stepWidgetBottleMl(currentMl, delta)
    WidgetFeedback.tick(context)
    // The draft is written before the refresh so the redraw reads the new volume.
    writeBottleDraft(context, glanceId, nextMl, snapshotId)
    refreshWidget(context, glanceId, widget)
}

/**
 * With no diaper trace yet, the base is "none" rather than null, e.g. null gives "none".
 */
fun diaperWidgetBase(traceId: String?): String = traceId ?: "none"

private suspend fun widgetLogCandidate(
    context: Context,
    baby: BabyEntity,
    kind: String,
    requestedDiaper: String?,
    prefs: Preferences,
    nowMs: Long,
): WidgetLogCandidate =
    withContext(Dispatchers.IO) {
        val traceRepo = TraceRepository(context)
        val supplyRepo = HouseholdSupplyRepository(context)
        val owner = baby.ownerUserId
        // Supplies are loaded by the baby's owner user, not by baby, and shared by both branches.
        val supplies = supplyRepo.getByOwner(owner)
        when (kind) {
            "bottle" -> {
                val latest = traceRepo.observeLatestBottleEntity(baby.id).first()
                val latestData = decodeBottleSafe(latest)
                val (kindId, presetMl) = resolveBottlePreset(latestData)
                val snapshotId = bottleBaseSignature(latest?.id?.toString(), presetMl)
                val draft = readBottleDraft(prefs)
                val mlPerUnit =
                    resolveWidgetBottleMl(
                        baseMl = presetMl,
                        draftMl = draft.ml,
                        draftBase = draft.baseSignature,
                        snapshotId = snapshotId,
                    )
                val milkRepo = MilkInventoryRepository(context)
                // Milk inventory is read per baby and only for bottle logs.
                val milkLayers = milkRepo.getByBaby(baby.id)
                val decision =
                    decideBottleWidgetStock(kindId, mlPerUnit, latestData, supplies, milkLayers, nowMs)
                WidgetLogCandidate(snapshotId, kindId, mlPerUnit, decision)
            }
            "diaper" -> {
                val latest = traceRepo.observeLatestDiaperEntity(baby.id).first()
                val latestData = decodeDiaperSafe(latest)
                val snapshotId = diaperWidgetBase(latest?.id?.toString())
                // A missing diaper type throws only after the trace read, and the exception leaves
                // the IO block to the caller.
                val dt = requestedDiaper ?: throw IllegalArgumentException("缺少尿布类型")
                val decision = decideDiaperWidgetStock(latestData, supplies)
                // Diaper candidates carry no volume but keep the decoded latest trace.
                WidgetLogCandidate(snapshotId, dt, null, decision, latestData)
            }
            else -> error("未知小组件记录类型：$kind")
        }
    }
