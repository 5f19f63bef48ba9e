/*
 * Validation rules for custom record types and the records made from them; every failure is raised
 * by `check`, so invalid input surfaces as IllegalStateException with a user-facing message. A
 * type draft goes through requireCustomTypeShape for per-field shape, with name uniqueness and the
 * type cap checked by separate calls. Tag options being typed in are merged by
 * tagOptionsIncludingDraft before the draft is validated. requireCustomRecord only checks an
 * already-built record and normalizes nothing.
 */
package com.cyvador.bubbook.data.custom

import com.cyvador.bubbook.data.traces.CustomRecordData
import java.math.BigDecimal

const val CUSTOM_TYPE_CAP = 20
const val CUSTOM_TAG_OPTION_CAP = 12
const val CUSTOM_TAG_TEXT_MAX = 8

/**
 * Up to four integer digits and an optional one- or two-digit fraction: "12.5" and "9999.99"
 * match, while "12345", ".5" and "1." do not.
 */
private val AMOUNT_PATTERN = Regex("^\\d{1,4}(\\.\\d{1,2})?$")

/**
 * Validate one custom-type draft. Returns the normalized draft (names trimmed); throws on
 * invalid input. Uniqueness among types is checked separately (see [requireUniqueCustomName]).
 */
fun requireCustomTypeShape(draft: CustomTypeDraft): CustomTypeDraft {
    val name = draft.name.trim()
    // Length counts UTF-16 chars of the trimmed name, so surrounding spaces never count toward the
    // 12.
    check(name.length in 1..12) { "名称须为 1–12 字" }

    CustomTypeIcons.require(draft.icon)
    CustomTypeColors.require(draft.color)
    CustomMeasures.require(draft.measure)

    var numberTitle = draft.numberTitle?.trim()
    var numberUnit = draft.numberUnit?.trim()
    // For a "number" measure the title is mandatory and an empty unit is stored as null.
    if (draft.measure == "number") {
        val title = numberTitle.orEmpty()
        check(title.length in 1..8) { "数值标题须为 1–8 字" }
        val unit = numberUnit.orEmpty()
        check(unit.length <= 6) { "单位最多 6 字" }
        numberUnit = unit.ifEmpty { null }
    } else {
        // Other measures reject any non-blank title or unit, and whitespace-only values are
        // dropped to null.
        check(numberTitle.isNullOrBlank() && numberUnit.isNullOrBlank()) {
            "非数值类型不能带数值标题或单位"
        }
        numberTitle = null
        numberUnit = null
    }

    val tagTitle = draft.tagTitle?.trim().orEmpty()
    val tagOptions: List<String>
    // With no tag title, any supplied options are an error rather than being silently discarded.
    if (tagTitle.isEmpty()) {
        check(draft.tagOptions.isEmpty()) { "没有标签标题不能有选项" }
        tagOptions = emptyList()
    } else {
        check(tagTitle.length in 1..8) { "标签标题须为 1–8 字" }
        tagOptions = draft.tagOptions.map { it.trim() }
        check(tagOptions.size in 1..12) { "标签选项须为 1–12 个" }
        check(tagOptions.all { it.length in 1..8 }) { "标签选项须为 1–8 字" }
        // Duplicates are compared after trimming, so "a" and " a" collide.
        check(tagOptions.size == tagOptions.toSet().size) { "标签选项不能重复" }
    }

    return draft.copy(
        name = name,
        numberTitle = numberTitle,
        numberUnit = numberUnit,
        tagTitle = tagTitle.ifEmpty { null },
        tagOptions = tagOptions,
    )
}

/** active 类型名称不能重复；正在编辑的类型本身（editingId）除外。 */
fun requireUniqueCustomName(activeNames: List<Pair<String, String>>, name: String, editingId: String?) {
    // Each pair is (id, name) and the names must match exactly. A type keeps its own name while
    // being edited because its id equals editingId.
    check(activeNames.all { it.first == editingId || it.second != name }) { "已经有同名类型" }
}

/** 自定义类型上限：只在新建时检查。 */
fun requireCustomTypeCap(activeCount: Int, creating: Boolean) {
    // With 20 active types, creating fails but editing an existing type still passes.
    check(!creating || activeCount < CUSTOM_TYPE_CAP) { "最多 $CUSTOM_TYPE_CAP 个自定义类型" }
}

/**
 * 标签选项"会加上"的草稿：trim 后非空视为会加上，空串忽略；重复在这里拦住。
 * 返回最终要写入的选项列表（追加后）。
 */
fun tagOptionsIncludingDraft(options: List<String>, draft: String): List<String> {
    val draft = draft.trim()
    if (draft.isEmpty()) return options
    // The trimmed draft is compared against options exactly as passed, with no trimming of the
    // existing entries.
    check(draft !in options) { "标签选项不能重复" }
    return options + draft
}

fun requireCustomRecord(traceTime: Long, data: CustomRecordData) {
    check(data.customTypeId.isNotBlank()) { "自定义记录缺少类型" }
    // Unlike type drafts, the record name must already be trimmed; it is checked here, not
    // normalized.
    check(data.name == data.name.trim() && data.name.isNotEmpty() && data.name.length <= 12) {
        "自定义记录名称不合法"
    }
    CustomTypeIcons.require(data.icon)
    CustomTypeColors.require(data.color)
    data.tag?.let {
        check(it == it.trim() && it.isNotEmpty()) { "自定义标签不合法" }
    }
    data.unit?.let {
        check(it == it.trim()) { "单位未去掉空白" }
    }

    // A record is either timed or numeric, and any single timing field marks it as timed.
    val hasTiming = data.startTime != null || data.endTime != null || data.durationSec != null
    val hasNumber = data.amount != null || data.unit != null
    check(!(hasTiming && hasNumber)) { "数值和计时不能同时出现" }

    // Timed records need all three fields. data.time must equal the start and the trace time must
    // equal the end; for example, start 1000 and end 1600 require traceTime 1600.
    if (hasTiming) {
        val startTime = data.startTime ?: throw IllegalStateException("计时缺少开始")
        val end = data.endTime ?: throw IllegalStateException("计时缺少结束")
        val duration = data.durationSec ?: throw IllegalStateException("计时缺少时长")
        check(data.amount == null) { "计时不能带数量" }
        check(duration > 0) { "时长必须大于 0" }
        check(end >= startTime) { "结束不得早于开始" }
        check(data.time == startTime) { "计时的 time 必须等于开始" }
        check(traceTime == end) { "计时的 traces.time 必须等于结束" }
        return
    }

    // A point event is stamped at its own time.
    check(traceTime == data.time) { "点事件 traces.time 必须等于 time" }

    val amount = data.amount
    val unit = data.unit
    if (amount != null) {
        check(AMOUNT_PATTERN.matches(amount)) { "数量不合法" }
        // "0.00" passes the pattern but has signum 0, so it is rejected here.
        check(BigDecimal(amount).signum() > 0) { "数量必须大于 0" }
        check(unit == null || unit.length <= 6) { "单位最多 6 字" }
    } else {
        // A unit without an amount is refused, so the 6-char unit limit applies only alongside an
        // amount.
        check(unit == null) { "没有数量不能带单位" }
    }
}
