/*
 * Routes a launch Intent to in-app entry points: the data URI goes to membership return or
 * share-code join, and extras select reminder, checklist, soothe and widget targets.
 * dispatchLaunchIntent filters launches through shouldAcceptLaunchIntent, then logs and drops
 * argument or state exceptions from offerLaunchTargets.
 */
package com.cyvador.bubbook

import android.content.Intent
import com.cyvador.bubbook.data.checklist.ChecklistLaunch
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.reminders.ReminderLaunch
import com.cyvador.bubbook.data.sync.JoinLaunch
import com.cyvador.bubbook.data.sync.ShareCode
import com.cyvador.bubbook.ui.settings.MembershipReturnLaunch
import com.cyvador.bubbook.ui.soothe.SootheLaunch
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import java.util.UUID

/**
 * 处理外部与 App 内部的入口 Intent：邀请链接、提醒、清单、安抚、会员回流与小组件入口。
 * 重建时重放或从最近任务启动的 Intent 不处理；参数无效时记日志后忽略。
 */
fun dispatchLaunchIntent(intent: Intent?, recreating: Boolean) {
    if (intent == null || !shouldAcceptLaunchIntent(recreating, intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0)) return
    // A throw does not undo offers made earlier in the same Intent, so a missing widget_baby_id
    // still leaves a soothe offer in place.
    try {
        offerLaunchTargets(intent)
    } catch (e: IllegalArgumentException) {
        AppLog.w("LaunchIntents", "忽略无效跳转参数", e)
    } catch (e: IllegalStateException) {
        AppLog.w("LaunchIntents", "忽略无效跳转参数", e)
    }
}

/** 解析 Intent 并交给各入口 offer（异常由 dispatchLaunchIntent 统一兜底）。 */
private fun offerLaunchTargets(intent: Intent) {
    ((intent.data)?.toString())?.let { data ->
        if (MembershipReturnLaunch.isReturnLink(data)) {
            MembershipReturnLaunch.offer()
        } else {
            ShareCode.parseQrOrCode(data)?.let { JoinLaunch.offer(it) }
        }
    }
    (intent.getStringExtra("reminder_type"))?.let { type ->
        val babyId = intent.getStringExtra("reminder_baby_id")
        val userId = intent.getStringExtra("reminder_user_id")
        if (babyId != null && userId != null) {
            ReminderLaunch.offer(type, babyId, userId)
        }
    }
    // 清单入口：babyId 与 userId 齐全才投递。
    if (intent.getBooleanExtra("open_checklist", false)) {
        val checkedBabyId = intent.getStringExtra("checklist_baby_id")
        val checkedUserId = intent.getStringExtra("checklist_user_id")
        if (checkedBabyId != null && checkedUserId != null) {
            ChecklistLaunch.offer(checkedBabyId, checkedUserId)
        }
    }
    // 安抚入口
    if (intent.getBooleanExtra("open_soothe", false)) {
        SootheLaunch.offer()
    }
    // 小组件入口：没有 open_record 则结束；缺少 babyId 视为无效参数。
    val openRecord = intent.getStringExtra("open_record") ?: return
    val babyId = intent.getStringExtra("widget_baby_id")
        ?: throw IllegalStateException("小组件跳转缺少 babyId")
    // 小组件带来的最近瓶量：>0 才传，否则为 null
    val bottleMl = intent.getIntExtra("widget_bottle_ml", -1).takeIf { it > 0 }
    // 小组件带来的库存紧缺标记，缺省为 false
    val stockShort = intent.getBooleanExtra("widget_stock_short", false)
    // babyId 须为合法 UUID，统一为规范字符串形式
    WidgetLaunch.offer(openRecord, UUID.fromString(babyId).toString(),
        intent.getStringExtra("widget_prefill_bottle") == "1", bottleMl, stockShort)
}

/**
 * Activity 重建时重放的 Intent（recreating）和从最近任务启动的 Intent（fromHistory）都不再处理，
 * 避免入口动作重复执行。
 */
fun shouldAcceptLaunchIntent(recreating: Boolean, fromHistory: Boolean): Boolean {
    // A fresh launch (false, false) returns true, and either flag set returns false.
    return !recreating && !fromHistory
}
