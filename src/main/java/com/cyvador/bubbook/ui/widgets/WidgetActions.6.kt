/*
 * Handles a widget tap that logs a bottle feed or a diaper change. It resolves the bound baby,
 * takes a gate keyed by kind and baby, and then rereads the widget prefs inside a non-cancellable
 * block. From those prefs it builds a candidate record and lets widgetLogStage choose between
 * ignoring the tap, warning about stock, showing a pending confirmation or saving. Every visible
 * outcome writes widget state with an end time, redraws the widget and schedules a refresh at that
 * end time. The gate is always released in finally, and it gets a timestamp only when a save
 * completed.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.state.updateAppWidgetState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.bottleTypeLabel
import com.cyvador.bubbook.ui.i18n.diaperTypeLabelRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * There is one instance per process and its key leaves out the widget id, so taps on two widgets
 * bound to the same baby contend for the same key.
 */
private val widgetDirectLogGate = WidgetDirectLogGate()

/**
 * 喂奶/纸尿裤记录（按 [kind] 区分）：
 *
 *  - 无待确认：写入待确认态（6 秒），重画小组件，**不写库**。
 *  - 库存已空：写入缺货提示（8 秒），不记录。
 *  - 点确定且 pending 仍是它自己：原子消费 pending → 写库 → 写成功条（4 秒）并刷新小组件。
 *
 * 同一宝宝同一品类的点击由 [widgetDirectLogGate] 串行化；写库成功时以保存时刻释放闸门。
 */
private suspend fun handleWidgetLog(
    context: Context,
    id: GlanceId,
    kind: String,
    requestedDiaper: String?,
    confirmationId: String?,
) {
    // If either lookup returns null, the tap ends silently before the gate is taken, so there is
    // nothing to release.
    val widget = callbackWidget(context, id) ?: return
    val baby = resolveBoundWidgetBaby(context, id, widget) ?: return
    val now = System.currentTimeMillis()
    // The key looks like "bottle:42"; widgets showing the same baby share it.
    val logKey = "$kind:${baby.id}"
    val confirmedSnapshot = readWidgetPrefs(context, id)
    // A success banner that belongs to another baby is discarded, and with no banner the gate
    // receives 0L as the hold time.
    val confirm = readWidgetConfirm(confirmedSnapshot, kind)?.takeIf {
        it.babyId == baby.id.toString()
    }
    // The try/finally starts only after this returns true, so release runs only for a gate that
    // was actually acquired.
    if (!widgetDirectLogGate.tryAcquire(logKey, now, confirm?.untilMs ?: 0L)) return
    // This stays null unless the database write returns, which tells release whether a record was
    // saved.
    var savedAt: Long? = null

    try {
        // NonCancellable keeps a cancelled caller from leaving a tap half done, for example with
        // the pending entry consumed but nothing saved.
        withContext(NonCancellable) {
            // The prefs are read again now that the gate is held, so pending reflects the state at
            // acquisition rather than the earlier snapshot.
            val prefs = readWidgetPrefs(context, id)
            val pending = readWidgetPending(prefs, kind)
            val babyId = baby.id.toString()
            // A confirm tap is dropped when there is no pending entry, its id differs or it has
            // expired. With untilMs = 5000 and now = 5000 it counts as expired, because the test
            // is >=.
            if (confirmationId != null && (
                    pending == null ||
                        pending.id != confirmationId ||
                        now >= pending.untilMs
                    )
            ) {
                return@withContext
            }

            // 确认人看到的类型；入参仅用于无确认 id 的直接记录路径。
            val displayedType = if (confirmationId == null) requestedDiaper else pending?.type
            // The candidate's base, type, ml and stock drive both the stage choice and the record
            // that gets built.
            val candidate = widgetLogCandidate(context, baby, kind, displayedType, prefs, now)

            when (
                widgetLogStage(
                    pending = pending,
                    confirmationId = confirmationId,
                    nowMs = now,
                    babyId = babyId,
                    base = candidate.base,
                    type = candidate.type,
                    ml = candidate.ml,
                    diaperStock = candidate.stock,
                )
            ) {
                WidgetLogStage.Ignore -> return@withContext

                WidgetLogStage.StockWarn -> {
                    // 库存已空 → 只提示、不记录。
                    val endsAt = now + 8000L
                    writeStockWarn(context, id, kind, endsAt)
                    WidgetFeedback.tick(context)
                    refreshWidget(context, id, widget)
                    // The scheduled refresh redraws the widget when the warning lapses, without
                    // needing another tap.
                    WidgetRefresh.scheduleExpiry(context, id, widget, endsAt)
                }

                WidgetLogStage.Pending -> {
                    val endsAt = now + 6000L
                    // The type stored here is what a later confirm tap reads back as
                    // displayedType.
                    writeWidgetPending(
                        context,
                        id,
                        kind,
                        WidgetPendingState(
                            babyId,
                            candidate.base,
                            candidate.type,
                            candidate.ml,
                            endsAt,
                        ),
                    )
                    WidgetFeedback.tick(context)
                    refreshWidget(context, id, widget)
                    WidgetRefresh.scheduleExpiry(context, id, widget, endsAt)
                }

                WidgetLogStage.Save -> {
                    // 点确定：先在小组件状态里原子消费 pending，再写库；消费失败（已到期 / 已被清掉）
                    // 就放弃、不记录。
                    var transferred = false
                    // A direct log with a null confirmationId always removes whatever pending
                    // entry exists; a confirm tap removes it only when the ids still match.
                    updateAppWidgetState(context, id) { state ->
                        val latestPending = readWidgetPending(state, kind)
                        if (confirmationId == null || latestPending?.id == confirmationId) {
                            state.remove(widgetPendingKey(kind))
                            transferred = true
                        }
                    }
                    if (!transferred) return@withContext
                    val (record, data) = if (kind == "bottle") {
                        // checkNotNull throws for a bottle candidate with no ml, and finally still
                        // releases the gate.
                        buildWidgetBottleSave(baby.id, candidate.type, checkNotNull(candidate.ml), candidate.stock, now)
                    } else {
                        buildWidgetDiaperSave(baby.id, candidate.type, candidate.lastDiaper, candidate.stock, now)
                    }
                    // savedAt is taken after the IO write returns, so both the gate release and
                    // the banner expiry count from completion rather than from the tap time now.
                    val saved = withContext(Dispatchers.IO) { saveWidgetRecord(context, record, data) }
                    savedAt = System.currentTimeMillis()

                    // 写库落定 → 成功条（带撤销所需的记录 id 与 updatedAt）。
                    val confirmLocale = forAppLanguage(context)
                    // The labels and strings come from the app-language object returned by
                    // forAppLanguage, so the banner and toast follow that setting.
                    val typeLabel = if (kind == "bottle") {
                        bottleTypeLabel(candidate.type, UiCopy.from(confirmLocale))
                    } else {
                        confirmLocale.getString(diaperTypeLabelRes(candidate.type))
                    }
                    val detail = if (kind == "bottle") {
                        confirmLocale.getString(
                            R.string.widget_logged_bottle_detail,
                            candidate.ml,
                            typeLabel,
                            formatWidgetHm(now),
                        )
                    } else {
                        confirmLocale.getString(
                            R.string.widget_logged_diaper_detail,
                            typeLabel,
                            formatWidgetHm(now),
                        )
                    }
                    // This shadows the confirm read before the gate. With savedAt = 10000, untilMs
                    // is 14000, while the detail text still shows the tap time now.
                    val confirm = WidgetConfirmState(
                        undoRecordId = saved.id.toString(),
                        expectedUpdatedAt = saved.updatedAt,
                        headline = confirmLocale.getString(R.string.widget_logged_headline),
                        detail = detail,
                        untilMs = checkNotNull(savedAt) + 4000L,
                        babyId = babyId,
                    )

                    writeWidgetConfirm(
                        context = context,
                        id = id,
                        kind = kind,
                        confirm = confirm,
                        startBottleHold = kind == "bottle",
                    )

                    refreshWidget(context, id, widget)
                    if (kind == "bottle") WidgetRefresh.bottle(context) else WidgetRefresh.diaper(context)
                    WidgetRefresh.scheduleExpiry(context, id, widget, confirm.untilMs)

                    // Gives "120 ml <label>" when ml is set and the label alone when ml is null.
                    val shortDetail = candidate.ml?.let { "$it ml $typeLabel" } ?: typeLabel
                    WidgetFeedback.confirm(
                        context,
                        confirmLocale.getString(R.string.widget_logged_toast, shortDetail),
                    )
                }
            }
        }
    } finally {
        // This runs after Ignore, rejected confirmations and exceptions as well, and on all of
        // those paths savedAt is still null.
        widgetDirectLogGate.release(logKey, savedAt)
    }
}
