/*
 * Carries a widget's one-tap record request into the app: offer checks the type and baby id and
 * stores one Pending value in a state flow, which the home screen observes through pending and
 * takes once with consume. recordIntent builds the Intent that starts MainActivity with the type
 * and baby id as extras, and launchRecord starts it.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import android.content.Intent

import com.cyvador.bubbook.MainActivity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 小组件「一键记录」的跳转信号。点按钮 → 拉起 App → 打开该类型的记录。
 * 结构化塞 Intent extra 传递记录类型与宝宝 id。
 */
object WidgetLaunch {
  const val EXTRA_TYPE = "open_record"
  const val EXTRA_BABY_ID = "widget_baby_id"

  /// 瓶喂表单打开时，把卡面的毫升作为建议一并带过去预填
  const val EXTRA_BOTTLE_ML = "widget_bottle_ml"

  /// 瓶喂表单预填标记
  const val EXTRA_PREFILL_BOTTLE = "widget_prefill_bottle"
  const val PREFILL_BOTTLE = "1"

  /// 库存不足：进入喂奶表单后弹提示
  const val EXTRA_STOCK_SHORT = "widget_stock_short"

  data class Pending(
    val type: String,
    val babyId: String,
    /// 仅瓶喂有意义：打开表单时预填卡面毫升
    val prefillBottle: Boolean = false,
    /// 仅瓶喂有意义：带过去的毫升数
    val bottleMl: Int? = null,
    /// 库存不足时，进入表单后提示用户
    val stockShort: Boolean = false,
  )

  private val _pending = MutableStateFlow<Pending?>(null)
  val pending: StateFlow<Pending?> = _pending.asStateFlow()

  fun offer(
    type: String,
    babyId: String,
    prefillBottle: Boolean = false,
    bottleMl: Int? = null,
    stockShort: Boolean = false,
  ) {
    val rawType = type
    /**
     * check throws IllegalStateException with the given message, so a blank type or baby id never
     * reaches the flow.
     */
    check(rawType.isNotBlank()) { "小组件跳转 type 为空" }
    val rawBabyId = babyId
    check(rawBabyId.isNotBlank()) { "小组件跳转 babyId 为空" }
    /**
     * Bottle-only fields are rejected for other types, so offer("diaper", id, bottleMl = 120)
     * throws, while stockShort is accepted for any type.
     */
    if (prefillBottle) {
      check(rawType == "bottle") { "只有瓶喂表单能带上卡面毫升" }
    }
    if (bottleMl != null) {
      check(rawType == "bottle") { "只有瓶喂表单能带上毫升" }
    }
    /**
     * Each offer replaces any unconsumed Pending, so only the latest request survives.
     */
    _pending.value = Pending(
      rawType,
      rawBabyId,
      prefillBottle,
      bottleMl,
      stockShort,
    )
  }

  /**
   * 消费一次后即清空，防止首页后续重组/返回又被重复触发。
   */
  fun consume(): Pending? {
    val p = _pending.value
    _pending.value = null
    return p
  }

  /**
   * 构造跳转 Intent：拉起 MainActivity 并带上记录类型与宝宝 id。
   */
  fun recordIntent(context: Context, type: String, babyId: String): Intent {
    val rawType = type
    check(rawType.isNotBlank()) { "回 App type 为空" }
    val rawBabyId = babyId
    check(rawBabyId.isNotBlank()) { "回 App babyId 为空" }
    return Intent(context, MainActivity::class.java).apply {
      // NEW_TASK is required when starting an activity from a non-activity context such as a
      // widget; SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward instead of
      // stacking another copy.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      putExtra(EXTRA_TYPE, rawType)
      putExtra(EXTRA_BABY_ID, rawBabyId)
    }
  }

  /**
   * Runtime glue: hand the constructed intent to Android.
   */
  fun launchRecord(context: Context, type: String, babyId: String) {
    context.startActivity(recordIntent(context, type, babyId))
  }
}
