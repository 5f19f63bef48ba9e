/*
 * Turns a plain-text ぴよログ export into import drafts. normalize folds full-width characters first.
 * parse then walks the lines, taking the current day from date lines and sending each "H:MM body"
 * line to applyEvent, which dispatches by keyword to one builder per record type. Lines that
 * cannot be read are collected verbatim in skipped instead of failing the import. Sleep is
 * stateful: a sleep line becomes a PendingSleep that a later wake line closes, growth lines in one
 * minute are folded together through growthAt, and each draft carries a keyOf key that newIndexes
 * and merge compare as a multiset.
 */
package com.cyvador.bubbook.data.import_

import com.cyvador.bubbook.data.traces.BathRecordData
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.MedicineRecordData
import com.cyvador.bubbook.data.traces.PumpRecordData
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TemperatureRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.data.traces.mealFoods

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 解析 ぴよログ 导出的文本记录，转换为待导入的记录草稿。
 *
 * 去重靠 [keyOf]：按 type 分支，把各字段量化后用 “|” 拼接。
 */
object PiyoLog {

    /** 不超过 8 MB。 */
    const val MAX_BYTES = 8 * 1024 * 1024

    /** 括号内时长推算的入睡时间与已记录的入睡时间之间允许的误差。 */
    private const val SNAP_MS = 120_000L

    /** “13:42 …” */
    private val TIME = Regex("""^(\d{1,2}):(\d{2})\s+(.+)$""")

    /**
     * Used with find rather than matchEntire, so any line holding a year/month/day such as
     * 2025/6/17 is taken as a date line.
     */
    private val YMD = Regex("""(\d{4})/(\d{1,2})/(\d{1,2})""")

    /** 「Wed, Jun 17, 2025」英文日期行头（「6/17 (周二)」不能匹配） */
    private val EN_DATE =
        Regex("""(?:Mon|Tue|Wed|Thu|Fri|Sat|Sun)[a-z]*,\s+(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[a-z]*\s+(\d{1,2}),\s+(\d{4})""", RegexOption.IGNORE_CASE)

    /**
     * Only the first parenthesised group is read through find, e.g. "(多め/ゆるい)" yields 多め/ゆるい;
     * stripDuration removes every group.
     */
    private val PAREN = Regex("""\(([^)]*)\)""")
    /**
     * Hours with optional minutes, "1時間" or "1時間23分"; durationSec tries it before JP_M so the 23
     * is not read as the whole duration.
     */
    private val JP_HM = Regex("""(\d+)\s*時間(?:\s*(\d+)\s*分)?""")
    private val JP_M = Regex("""(\d+)\s*分""")
    /**
     * English hours with optional minutes, "1h 30m" or "2 hours"; like EN_M it ignores case.
     */
    private val EN_HM =
        Regex("""(?i)(\d+)\s*h(?:ours?)?(?:\s*(\d+)\s*m(?:in(?:ute)?s?)?)?""")
    private val EN_M = Regex("""(?i)(\d+)\s*m(?:in(?:ute)?s?)?""")

    /**
     * The unit is optional, so "左5" counts as five minutes; the look-behind keeps l and r from
     * matching inside a word such as "nursing".
     */
    private val SIDE_MIN =
        Regex("""(?i)(?<![A-Za-z])(左|右|left|right|l|r)\s*(\d+)\s*(?:分|m|min|mins|minutes)?""")
    /**
     * Unlike SIDE_MIN this requires the ml unit, e.g. "左60ml 右40ml".
     */
    private val SIDE_ML =
        Regex("""(?i)(?<![A-Za-z])(左|右|left|right|l|r)\s*(\d+)\s*ml""")
    /**
     * Minutes with a required unit whose digits are not directly preceded by a side letter or
     * another digit; breast uses it only when no side entry was found.
     */
    private val BARE_MIN = Regex("""(?<![左左右右LlRr\d])(\d+)\s*(?:分|m|min|mins|minutes)""")
    /**
     * Accepts a decimal point or comma, e.g. "120ml" or "12,5 ml"; parseNumber decides what the
     * comma means.
     */
    private val ML = Regex("""(?i)(\d+(?:[.,]\d+)?)\s*ml""")
    /**
     * First number in a line, used for temperature, weight and the length measurements.
     */
    private val NUMBER = Regex("""(\d+(?:[.,]\d+)?)""")

    /**
     * Whole English words only, so "peek" or "weekend" do not count as pee.
     */
    private val HAS_PEE = Regex("""(?i)(?<![a-z])(?:pee|wee|urine)(?![a-z])""")
    /**
     * Same word-boundary rule, so "poodle" is not read as poop.
     */
    private val HAS_POOP = Regex("""(?i)(?<![a-z])(?:poop|poo|stool)(?![a-z])""")

    /**
     * Keyed by the first three letters of a month name, lower-cased with Locale.US in parseDate.
     */
    private val MONTHS = mapOf(
        "jan" to 1, "feb" to 2, "mar" to 3, "apr" to 4, "may" to 5, "jun" to 6,
        "jul" to 7, "aug" to 8, "sep" to 9, "oct" to 10, "nov" to 11, "dec" to 12
    )

    /** 尚未配对的入睡事件，等待之后的起床事件。 */
    private data class PendingSleep(val at: Long, val raw: String)

    /**
     * Text without the app marker returns an unrecognized result with no name, records or skipped
     * lines.
     */
    fun parse(text: String, zone: ZoneId): PiyoParsed {
        // Normalizing first means the marker check, the regexes and number parsing all see
        // half-width digits, colons and parentheses.
        val clean = normalize(text)
        if (!clean.contains("ぴよログ") && !clean.contains("piyolog", true)) {
            return PiyoParsed(false, null, emptyList(), emptyList())
        }

        val records = mutableListOf<PiyoDraft>()
        val skipped = mutableListOf<String>()
        var babyName: String? = null
        var currentDay: LocalDate? = null
        // Holds an unmatched sleep line until a wake line closes it, possibly on a later day.
        var pending: PendingSleep? = null
        // 同一分钟内生长记录在 records 中的下标，用于合并身高/头围/体重。
        val growthAt = HashMap<Long, Int>()

        for (raw in clean.lineSequence()) {
            val line = raw.trim()
            // Blank lines, dash rules and total lines are dropped silently and never reach
            // skipped; since this runs before the time check, an event line containing "total" is
            // dropped too.
            if (line.isEmpty() || isRule(line) || isTotal(line)) continue

            // A date line only moves currentDay; an impossible date such as 2025/2/30 yields null
            // and the line falls through to the checks below.
            val day = parseDate(line)
            if (day != null) {
                currentDay = day
                continue
            }

            // Only whole lines of the form "H:MM body" are events, and hour and minute must form a
            // valid clock time or the line is skipped.
            val time = TIME.matchEntire(line)
            if (time != null) {
                val day = currentDay
                if (day == null) {
                    // 尚无日期行，无法确定时间。
                    skipped.add(line)
                    continue
                }
                val h = time.groupValues[1].toInt()
                val m = time.groupValues[2].toInt()
                if (h !in 0..23 || m !in 0..59) {
                    skipped.add(line)
                    continue
                }
                // The minute is resolved in the given zone, so the same export imported under two
                // zones gives different instants and therefore different keys.
                val at = localMillis(day, h, m, zone)
                // applyEvent returns the new pending sleep, threading the open sleep state from
                // one event line to the next across days.
                pending = applyEvent(time.groupValues[3].trim(), line, at, zone, pending, records, skipped, growthAt)
                continue
            }

            // 日期之后的第一条其它行当作宝宝名。
            if (babyName == null && currentDay != null && !isHeader(line) && line.length <= 40) {
                // Text from the first parenthesis on is cut, e.g. "はな (3か月)" gives はな; a line
                // starting with "(" gives an empty name, which becomes null so a later line can
                // still be tried.
                babyName = line.substringBefore('(').trim().ifEmpty { null }
            }
        }

        // 未配对的入睡记录计入跳过。
        val leftover = pending
        // A sleep line with no later wake is reported as skipped rather than recorded.
        if (leftover != null) skipped.add(leftover.raw)

        return PiyoParsed(true, babyName, records, skipped)
    }

    /**
     * 返回 [fileKeys] 中不与 [existingKeys] 重复的下标；按多重集合逐一抵消相同的 key。
     */
    fun newIndexes(fileKeys: List<String>, existingKeys: List<String>): List<Int> {
        // Counts each existing key so duplicates cancel one for one: existing [a, a, b] against
        // file [a, a, a, b, c] keeps indexes 2 and 4, in file order.
        val pool = HashMap<String, Int>()
        for (key in existingKeys) {
            pool[key] = (pool[key] ?: 0) + 1
        }
        val out = mutableListOf<Int>()
        for ((i, key) in fileKeys.withIndex()) {
            val count = pool[key] ?: 0
            if (count > 0) {
                pool[key] = count - 1
            } else {
                out.add(i)
            }
        }
        return out
    }

    /** 合并多个解析结果，跨部分按 dedupKey 去重；任一部分未识别则整体视为未识别。 */
    fun merge(parts: List<PiyoParsed>): PiyoParsed {
        // An empty list or any unrecognized part makes the whole merge unrecognized, discarding
        // the records of the recognized parts as well.
        if (parts.isEmpty() || !parts.all { it.recognized }) {
            return PiyoParsed(false, null, emptyList(), emptyList())
        }
        val records = mutableListOf<PiyoDraft>()
        val existing = HashMap<String, Int>()
        val skipped = mutableListOf<String>()
        val names = mutableSetOf<String>()
        for (part in parts) {
            part.babyName?.let { names.add(it) }
            skipped.addAll(part.skipped)
            // Rebuilt per part from the counts of records already kept, so duplicates inside one
            // part all survive, while a record present in several parts ends up as many times as
            // the largest count in any single part.
            val held = existing.entries.flatMap { (k, n) -> List(n) { k } }
            for (i in newIndexes(part.records.map { it.dedupKey }, held)) {
                val draft = part.records[i]
                records.add(draft)
                existing[draft.dedupKey] = (existing[draft.dedupKey] ?: 0) + 1
            }
        }
        // 只有唯一的宝宝名时才采用。
        return PiyoParsed(true, names.singleOrNull(), records, skipped)
    }

    /** 已有记录的去重 key；已删除或无法解码时为 null。 */
    fun keyOf(entity: TraceEntity): String? {
        if (entity.deleted) return null
        val data = RecordDataCodec.decodeExternal(entity) ?: return null
        return keyOf(entity.time, data)
    }

    /**
     * Times are cut to whole minutes because the export only has minute precision, and
     * measurements become integer grams, millimetres and tenths of a degree so float noise cannot
     * split equal values. Breast keys use startTime, bottle endTime and diaper the time argument.
     * Every record type built in this file has a branch here, which the !! after each keyOf call
     * relies on.
     */
    fun keyOf(time: Long, data: RecordData): String? = when (data) {
            is BreastRecordData ->
                "breast|${data.startTime / 60_000}|${data.leftDuration}|${data.rightDuration}"
            is BottleRecordData ->
                "bottle|${data.endTime / 60_000}|${data.bottleType}|${data.amountMl}"
            is DiaperRecordData ->
                "diaper|${time / 60_000}|${data.diaperType}|${data.amount}|${data.poopTexture ?: "-"}"
            is SleepRecordData ->
                "sleep|${data.startTime / 60_000}|${data.endTime / 60_000}|${data.durationSec}"
            is WalkRecordData ->
                "walk|${data.startTime / 60_000}|${data.endTime / 60_000}|${data.durationSec}"
            is GrowthRecordData ->
                "growth|${data.measuredAt / 60_000}|${grams(data.weightKg)}|" +
                    "${mm(data.heightCm)}|${mm(data.headCm)}"
            is TemperatureRecordData ->
                "temp|${data.time / 60_000}|${decidegree(data.celsius)}"
            is PumpRecordData ->
                "pump|${data.time / 60_000}|${data.leftMl}|${data.rightMl}"
            is FoodRecordData ->
                "food|${data.time / 60_000}|${data.mealFoods().joinToString(",")}"
            is BathRecordData -> "bath|${data.time / 60_000}"
            is MedicineRecordData ->
                "medicine|${data.time / 60_000}|${data.medicineName}|${data.amount ?: "-"}|${data.unit}"
            else -> null
        }

    /**
     * 处理一条带时间的事件行，返回更新后的待配对入睡记录。
     */
    private fun applyEvent(
        body: String,
        raw: String,
        at: Long,
        zone: ZoneId,
        pending: PendingSleep?,
        out: MutableList<PiyoDraft>,
        skipped: MutableList<String>,
        growthAt: MutableMap<Long, Int>
    ): PendingSleep? {
        // Wake and sleep words are checked first, then a pee or poop word anywhere in the body
        // beats every prefix below, so "ミルク (うんち)" becomes a diaper.
        when {
            starts(body, "起きる") || starts(body, "wake up") || starts(body, "wake-up") || starts(body, "woke up") ->
                return takeWake(body, raw, at, zone, pending, out, skipped)
            starts(body, "寝る") || starts(body, "sleep") || starts(body, "fell asleep") || starts(body, "bedtime") -> {
                // A second sleep before any wake replaces the first, whose line goes to skipped.
                if (pending != null) skipped.add(pending.raw)
                return PendingSleep(at, raw)
            }
        }

        val pee = hasPee(body)
        val poop = hasPoop(body)
        if (pee && poop) {
            out.add(diaper(at, zone, "mixed", body)); return pending
        }
        if (pee) {
            out.add(diaper(at, zone, "pee", body)); return pending
        }
        if (poop) {
            out.add(diaper(at, zone, "poop", body)); return pending
        }

        when {
            // Longer English forms such as "pumping", "head circumference", "temperature" and
            // "walked" need their own entries because starts rejects a shorter prefix that is
            // followed by a letter.
            starts(body, "搾母乳") || starts(body, "expressed") ->
                add(out, bottle(at, zone, "母乳袋", body, raw, skipped))
            starts(body, "搾乳") || starts(body, "さく乳") || starts(body, "pumping") || starts(body, "pump") ->
                add(out, pump(at, zone, body, raw, skipped))
            starts(body, "ミルク") || starts(body, "formula") ->
                add(out, bottle(at, zone, "奶粉", body, raw, skipped))
            starts(body, "母乳") || starts(body, "breastfeeding") || starts(body, "nursing") ->
                add(out, breast(at, zone, body, raw, skipped))

            starts(body, "頭囲") || starts(body, "头围") || starts(body, "head circumference") || starts(body, "head circ") ->
                addGrowth(out, growthAt, at, zone, weightKg = null, heightCm = null, headCm = cm(body, 25.0, 60.0), raw, skipped)
            starts(body, "身長") || starts(body, "身高") || starts(body, "height") ->
                addGrowth(out, growthAt, at, zone, weightKg = null, heightCm = cm(body, 20.0, 200.0), headCm = null, raw, skipped)
            starts(body, "体重") || starts(body, "weight") ->
                addGrowth(out, growthAt, at, zone, weightKg = weightKg(body), heightCm = null, headCm = null, raw, skipped)

            starts(body, "体温") || starts(body, "temperature") || starts(body, "temp") ->
                add(out, temperature(at, zone, body, raw, skipped))
            starts(body, "お風呂") || starts(body, "入浴") || starts(body, "bath") ->
                out.add(draft("bath", at, at, zone, BathRecordData(at), keyOf(at, BathRecordData(at))!!))
            starts(body, "離乳食") || starts(body, "离乳食") || starts(body, "baby food") || starts(body, "solids") ->
                out.add(food(at, zone, body))
            starts(body, "くすり") || starts(body, "お薬") || starts(body, "投薬") || starts(body, "medicine") ||
                starts(body, "medication") || starts(body, "薬") ->
                out.add(medicine(at, zone, body))
            starts(body, "お散歩") || starts(body, "散歩") || starts(body, "stroll") || starts(body, "walked") ||
                starts(body, "walk") ->
                add(out, walk(at, zone, body, raw, skipped))

            else -> skipped.add(raw)
        }
        // Events other than sleep and wake never change the pending sleep.
        return pending
    }

    /** 起床事件：与待配对的入睡记录或括号内的时长组成一条睡眠记录。 */
    private fun takeWake(
        body: String,
        raw: String,
        at: Long,
        zone: ZoneId,
        pending: PendingSleep?,
        out: MutableList<PiyoDraft>,
        skipped: MutableList<String>
    ): PendingSleep? {
        // 括号内时长推算的入睡时间与已记录的入睡时间相差不超过 SNAP_MS 时，以已记录的入睡时间为准。
        val parenDur = durationSec(body)
        // The start comes from the open sleep line or from a duration in the wake line's
        // parentheses. Example: sleep at 22:00 and wake at 6:00 "(8時間)" derives 22:00, within two
        // minutes of the logged start, so the logged start wins with gap 28800 s; with "(7時間)" the
        // derived 23:00 is too far off and replaces it, giving gap 25200 s.
        var sleepStart = pending?.at
        var gap = sleepStart?.let { ((at - it) / 1000).toInt() }
        val havePair: Boolean
        if (parenDur != null) {
            val derivedStart = at - parenDur * 1000L
            if (sleepStart != null && abs(sleepStart - derivedStart) <= SNAP_MS) {
                gap = ((at - sleepStart) / 1000).toInt()
            } else {
                sleepStart = derivedStart
                gap = parenDur
            }
            havePair = true
        } else {
            // Without a duration, a pair exists only when the wake comes after the open sleep.
            havePair = sleepStart != null && at > sleepStart
        }
        // Accepted sleeps last from one minute to 24 hours; recording one clears the pending
        // state.
        if (sleepStart != null && gap != null && gap in 60..24 * 3600) {
            val data = SleepRecordData(sleepStart, at, gap, "none")
            val key = keyOf(at, data)!!
            out.add(draft("sleep", at, sleepStart, zone, data, key))
            return null
        }
        // A wake with neither pair nor open sleep is skipped; a pair whose length is out of range
        // is skipped and the pending sleep cleared; an open sleep with a wake not after it leaves
        // the wake neither recorded nor skipped and keeps the sleep open.
        if (havePair || pending == null) {
            skipped.add(raw)
            if (havePair) return null
        }
        return pending
    }

    private fun breast(at: Long, zone: ZoneId, body: String, raw: String, skipped: MutableList<String>): PiyoDraft? {
        // Side entries add up per side and the last side seen becomes the note: "左5分 右3分" gives
        // 300 s left, 180 s right, note right. Each entry may be 0 to 360 minutes.
        val sided = sideMinutes(body)
        val (left, right, note) = when {
            sided.isNotEmpty() -> {
                var l = 0; var r = 0; var note = "unknown"
                for ((side, min) in sided) {
                    note = side
                    val s = min * 60
                    if (s !in 0..6 * 3600) return skip(raw, skipped)
                    if (side == "left") l += s else r += s
                }
                Triple(l, r, note)
            }
            else -> {
                // Without sides a single bare duration of 1 to 360 minutes goes on the left, e.g.
                // "母乳 10分" gives 600 s left.
                val m = bareMinutes(body) ?: return skip(raw, skipped)
                val s = m * 60
                if (s !in 1..6 * 3600) return skip(raw, skipped)
                Triple(s, 0, "unknown")
            }
        }
        // Rejects side entries that are all zero, such as "左0分".
        if (left + right <= 0) return skip(raw, skipped)
        // Both timestamps passed are the line time, since each event line has only one time.
        val data = BreastRecordData(left, right, note, at, at)
        return draft("breast", at, at, zone, data, keyOf(at, data)!!)
    }

    private fun bottle(at: Long, zone: ZoneId, kind: String, body: String, raw: String, skipped: MutableList<String>): PiyoDraft? {
        // The first ml amount is rounded to whole ml and must lie in 1 to 2000.
        val ml = mlOf(body) ?: return skip(raw, skipped)
        if (ml !in 1..2000) return skip(raw, skipped)
        val data = BottleRecordData(kind, ml, at, at)
        return draft("bottle", at, at, zone, data, keyOf(at, data)!!)
    }

    private fun pump(at: Long, zone: ZoneId, body: String, raw: String, skipped: MutableList<String>): PiyoDraft? {
        val sided = sideMl(body)
        val (left, right) = when {
            // Each side may hold 0 to 400 ml and the sides are summed; an amount without sides, 1
            // to 800 ml, goes to the left, and the total is passed as the last argument.
            sided.isNotEmpty() -> {
                var l = 0; var r = 0
                for ((side, ml) in sided) {
                    if (ml !in 0..400) return skip(raw, skipped)
                    if (side == "left") l += ml else r += ml
                }
                l to r
            }
            else -> {
                val ml = mlOf(body) ?: return skip(raw, skipped)
                if (ml !in 1..800) return skip(raw, skipped)
                ml to 0
            }
        }
        // An all-zero pump such as "左0ml" is skipped.
        if (left + right <= 0) return skip(raw, skipped)
        val data = PumpRecordData(at, left, right, left + right)
        return draft("pump", at, at, zone, data, keyOf(at, data)!!)
    }

    private fun diaper(at: Long, zone: ZoneId, type: String, body: String): PiyoDraft {
        val (amount, poopTexture, note) = diaperDetail(body)
        // Texture is dropped for pee-only changes; mixed and poop keep it.
        val data = DiaperRecordData(type, null, null, if (type == "pee") null else poopTexture, amount)
        // Parenthesised tokens that were neither amount nor texture become the note.
        return draft("diaper", at, at, zone, data, keyOf(at, data)!!, note = note)
    }

    private fun temperature(at: Long, zone: ZoneId, body: String, raw: String, skipped: MutableList<String>): PiyoDraft? {
        val n = firstNumber(body) ?: return skip(raw, skipped)
        // Readings marked °F, ℉, a digit followed by a standalone f, or any number above 45 are
        // converted from Fahrenheit: 98.6 gives (98.6 − 32) × 5 / 9 = 37.0.
        var c = n
        if (body.contains("°F", ignoreCase = true) || body.contains("℉") ||
            Regex("""(?i)\d\s*f\b""").containsMatchIn(body) || n > 45.0
        ) c = (n - 32.0) * 5.0 / 9.0
        // The range is checked in Celsius after conversion; e.g. "36,84" parses to 36.84, passes,
        // and is then rounded to 36.8.
        if (c !in 34.0..43.0) return skip(raw, skipped)
        c = decidegree(c) / 10.0 // 取整到 0.1°
        val data = TemperatureRecordData(c, at)
        return draft("temperature", at, at, zone, data, keyOf(at, data)!!)
    }

    private fun food(at: Long, zone: ZoneId, body: String): PiyoDraft {
        // Only the first matching prefix is removed, then durations and parenthesised text are
        // stripped; if nothing is left the first word of the body is used, capped at 80
        // characters.
        val rest = rest(body, listOf("離乳食", "离乳食", "baby food", "solids"))
        val first = stripDuration(rest).ifEmpty { body.substringBefore(' ').trim() }.take(80)
        val data = FoodRecordData(first, at)
        return draft("food", at, at, zone, data, keyOf(at, data)!!)
    }

    private fun medicine(at: Long, zone: ZoneId, body: String): PiyoDraft {
        val rest = rest(body, listOf("くすり", "お薬", "投薬", "medicine", "medication", "薬"))
        // Amount and unit are read only at the end of the text: "薬 シロップ 2.5ml" gives amount 2.5,
        // unit ml, name シロップ. Without a unit the unit is empty; without a trailing number the
        // whole rest is the name.
        val match = Regex("""(\d+(?:[.,]\d+)?)\s*(ml|mL|mg|g|滴|錠|片|包)?\s*$""").find(rest)
        val amount = match?.groupValues?.get(1)?.let { parseNumber(it) }
        val unit = match?.groupValues?.getOrNull(2).orEmpty()
        val name = (if (match != null) rest.removeRange(match.range).trim() else rest)
            .ifEmpty { body.substringBefore(' ').trim() }.take(80)
        val data = MedicineRecordData(name, at, unit, amount)
        return draft("medicine", at, at, zone, data, keyOf(at, data)!!)
    }

    private fun walk(at: Long, zone: ZoneId, body: String, raw: String, skipped: MutableList<String>): PiyoDraft? {
        // The walk ends at the line time and starts that duration earlier, e.g. 15:00 "(30分)"
        // starts at 14:30; lengths must be 1 minute to 24 hours.
        val dur = durationSec(body) ?: return skip(raw, skipped)
        if (dur !in 60..24 * 3600) return skip(raw, skipped)
        val start = at - dur * 1000L
        val data = WalkRecordData(start, at, dur)
        return draft("walk", at, start, zone, data, keyOf(at, data)!!)
    }

    /**
     * 同一分钟内互不冲突的身高/体重/头围合并为一条生长记录。
     */
    private fun addGrowth(
        out: MutableList<PiyoDraft>,
        growthAt: MutableMap<Long, Int>,
        at: Long,
        zone: ZoneId,
        weightKg: Double?,
        heightCm: Double?,
        headCm: Double?,
        raw: String,
        skipped: MutableList<String>
    ) {
        // A growth line with no usable value, such as a weight outside 0.3 to 40 kg, is skipped.
        if (weightKg == null && heightCm == null && headCm == null) {
            skipped.add(raw)
            return
        }
        val minute = at / 60_000
        val index = growthAt[minute]
        // Merging needs each field missing on at least one side: 身長 60.5 then 体重 6.2 in one minute
        // become one record, while a second 体重 in that minute starts a new record and growthAt
        // then points at it.
        if (index != null) {
            val held = out[index].data as GrowthRecordData
            if ((held.weightKg == null || weightKg == null) &&
                (held.heightCm == null || heightCm == null) &&
                (held.headCm == null || headCm == null)
            ) {
                val merged = held.copy(
                    weightKg = held.weightKg ?: weightKg,
                    heightCm = held.heightCm ?: heightCm,
                    headCm = held.headCm ?: headCm
                )
                // The draft is rebuilt so its key covers the merged fields; replacing in place
                // keeps stored indexes valid because records are only appended or replaced.
                out[index] = draft("growth", at, at, zone, merged, keyOf(at, merged)!!)
                return
            }
        }
        val data = GrowthRecordData(heightCm, weightKg, headCm, at)
        growthAt[minute] = out.size
        out.add(draft("growth", at, at, zone, data, keyOf(at, data)!!))
    }

    /**
     * 从括号内解析尿布的量、性状和备注：第一个 token 若是量则取为量，
     * 之后依次取性状和量，其余 token 拼到备注。
     */
    private fun diaperDetail(body: String): Triple<String, String?, String> {
        // Without parentheses the amount defaults to medium, with no texture and an empty note.
        val paren = PAREN.find(body) ?: return Triple("medium", null, "")
        var amount: String? = null
        var texture: String? = null
        val extra = mutableListOf<String>()
        // Tokens are split on /, 、 and comma. The first token becomes the amount if it is one;
        // words found in both tables, such as 普通, later count as texture, so "(普通/普通)" gives
        // medium and 糊状.
        for ((index, token) in paren.groupValues[1].split('/', '、', ',')
            .map { it.trim() }.filter { it.isNotEmpty() }.withIndex()
        ) {
            val a = amountOf(token)
            val t = textureOf(token)
            when {
                index == 0 && a != null -> amount = a
                t != null && texture == null -> texture = t
                a != null && amount == null -> amount = a
                else -> extra.add(token)
            }
        }
        return Triple(amount ?: "medium", texture, extra.joinToString(" / "))
    }

    /** 量：less / medium / more。 */
    private fun amountOf(token: String): String? = when (token.lowercase(Locale.US)) {
        "少", "少ない", "少なめ", "small", "little" -> "less"
        "多", "多い", "多め", "big", "large" -> "more"
        "中", "ふつう", "普通", "normal", "medium" -> "medium"
        else -> null
    }

    /**
     * Tokens are lower-cased first, so only the Latin words ignore case; the results are the
     * texture values passed to DiaperRecordData.
     */
    private fun textureOf(token: String): String? = when (token.lowercase(Locale.US)) {
        "糊", "普通", "ふつう", "medium", "normal", "mushy", "pasty" -> "糊状"
        "軟", "やわらか", "やわらかめ", "soft" -> "软便"
        "硬", "硬め", "かため", "hard", "firm" -> "成形"
        "ゆるい", "水っぽ", "水っぽい", "watery", "loose" -> "水样"
        "ころころ", "pebble", "pellets" -> "颗粒"
        else -> null
    }

    private fun weightKg(body: String): Double? {
        val n = firstNumber(body) ?: return null
        // With kg the number is kilograms; with no g unit, half- or full-width, a number under 100
        // is also kilograms; otherwise it is grams. So 6.2kg, 6.2, 6200g and 6200 all give 6.2,
        // and 1,250g gives 1.25.
        val kg =
            if (Regex("""(?i)\d\s*kg""").containsMatchIn(body) || !Regex("""(?i)\d\s*g\b""").containsMatchIn(body) && !body.contains("ｇ") && n < 100.0) n else n / 1000.0
        // Values outside 0.3 to 40 kg give null, which addGrowth reports as skipped.
        return kg.takeIf { it in 0.3..40.0 }
    }

    /**
     * No unit conversion: the number is taken as centimetres and must fall in the given range, 25
     * to 60 for head and 20 to 200 for height.
     */
    private fun cm(body: String, min: Double, max: Double): Double? =
        firstNumber(body)?.takeIf { it in min..max }

    /** 左右侧时长，如「左5分 右3分」。 */
    private fun sideMinutes(body: String): List<Pair<String, Int>> =
        SIDE_MIN.findAll(body).map { side(it.groupValues[1]) to it.groupValues[2].toInt() }.toList()

    private fun sideMl(body: String): List<Pair<String, Int>> =
        SIDE_ML.findAll(body).map { side(it.groupValues[1]) to it.groupValues[2].toInt() }.toList()

    /**
     * The regexes only capture tokens listed here, so the error branch is not reached from
     * sideMinutes or sideMl.
     */
    private fun side(token: String): String = when (token.lowercase(Locale.US)) {
        "左", "left", "l" -> "left"
        "右", "right", "r" -> "right"
        else -> error("未知侧: $token")
    }

    /** 不带左右的时长，如「8分」。 */
    private fun bareMinutes(body: String): Int? =
        BARE_MIN.find(body)?.groupValues?.get(1)?.toInt()

    /**
     * Rounds to whole ml, so "12,5ml" gives 13.
     */
    private fun mlOf(body: String): Int? =
        ML.find(body)?.groupValues?.get(1)?.let { parseNumber(it).roundToInt() }

    /** 时长（秒）：「10分」「1時間23分」「(10mins)」；有括号时只看括号内。 */
    private fun durationSec(body: String): Int? {
        // A parenthesised part, if present, is the only text searched even when it holds no
        // duration. Forms are tried as Japanese h+m, Japanese m, English h+m, English m:
        // "(1時間23分)" gives 4980 s, "(10mins)" gives 600 s.
        val inParen = PAREN.find(body)?.groupValues?.get(1)
        val hay = inParen ?: body
        JP_HM.find(hay)?.let {
            val h = it.groupValues[1].toInt()
            val m = it.groupValues[2].toIntOrNull() ?: 0
            return (h * 60 + m) * 60
        }
        JP_M.find(hay)?.let { return it.groupValues[1].toInt() * 60 }
        EN_HM.find(hay)?.let {
            val h = it.groupValues[1].toInt()
            val m = it.groupValues[2].toIntOrNull() ?: 0
            return (h * 60 + m) * 60
        }
        EN_M.find(hay)?.let { return it.groupValues[1].toInt() * 60 }
        return null
    }

    private fun firstNumber(body: String): Double? =
        NUMBER.find(body)?.groupValues?.get(1)?.let(::parseNumber)

    /** “3.5”→3.5；“1,250”→1250；“41,5”→41.5 */
    private fun parseNumber(raw: String): Double {
        // A comma together with a point is a thousands separator; a lone comma followed by exactly
        // three digits is too, otherwise it is a decimal comma. So "1,250" and "1,250.5" are
        // thousands, while "41,5" is 41.5.
        val s = raw.trim()
        return when {
            s.contains(',') && s.contains('.') -> s.replace(",", "").toDouble()
            s.contains(',') -> {
                val parts = s.split(',')
                if (parts.last().length == 3) parts.joinToString("").toDouble()
                else s.replace(',', '.').toDouble()
            }
            else -> s.toDouble()
        }
    }

    /**
     * Only the first listed prefix that matches is removed, then any ":", "-" or spaces after it;
     * without a match the trimmed body is returned.
     */
    private fun rest(body: String, prefixes: List<String>): String {
        var s = body.trim()
        for (p in prefixes) if (s.startsWith(p, ignoreCase = true)) {
            s = s.drop(p.length).trim().trimStart(':', '-', ' ')
            break
        }
        return s
    }

    /**
     * Removes every parenthesised part and every duration form, so notes in parentheses are
     * dropped from food text too.
     */
    private fun stripDuration(text: String): String = text
        .replace(PAREN, "").replace(JP_HM, "").replace(JP_M, "")
        .replace(EN_HM, "").replace(EN_M, "").trim()

    private fun hasPee(body: String): Boolean =
        body.contains("おしっこ") || body.contains(HAS_PEE)

    private fun hasPoop(body: String): Boolean =
        body.contains("うんち") || body.contains("うんこ") || body.contains(HAS_POOP)

    /**
     * Case-insensitive; the prefix must end the body or be followed by a non-letter, so "bath:"
     * and "pump 80ml" match but "bathroom" does not match "bath".
     */
    private fun starts(body: String, prefix: String): Boolean {
        if (!body.startsWith(prefix, ignoreCase = true)) return false
        if (body.length == prefix.length) return true
        // 前缀后紧跟字母时不算匹配（如 “sleepy” 不算 “sleep”）。
        return !body[prefix.length].isLetter()
    }

    /**
     * Always returns null, so builders can write return skip(...) in one step.
     */
    private fun skip(raw: String, skipped: MutableList<String>): PiyoDraft? {
        skipped.add(raw); return null
    }

    private fun add(out: MutableList<PiyoDraft>, draft: PiyoDraft?) { if (draft != null) out.add(draft) }

    /**
     * The zone is stored in each draft alongside the record data, its key and the note.
     */
    private fun draft(type: String, time: Long, start: Long, zone: ZoneId,
                      data: RecordData, key: String, note: String = "") =
        PiyoDraft(type, time, start, data, key, note, zone)

    /** 量化为整数 g / mm 以便比较。 */
    private fun grams(kg: Double?) = kg?.times(1000.0)?.roundToInt()?.toString() ?: "-"
    private fun mm(cm: Double?) = cm?.times(10.0)?.roundToInt()?.toString() ?: "-"
    /** 量化到 0.1°。 */
    private fun decidegree(c: Double) = (c * 10.0).roundToInt()

    /**
     * java.time moves a time inside a daylight-saving gap forward and resolves one in an overlap
     * to the earlier offset.
     */
    private fun localMillis(day: LocalDate, hour: Int, minute: Int, zone: ZoneId): Long =
        LocalDateTime.of(day, LocalTime.of(hour, minute)).atZone(zone).toInstant().toEpochMilli()

    /**
     * The numeric form is tried first; English dates take the year from the last group, so
     * "Tuesday, March 4, 2025" gives 2025-03-04.
     */
    private fun parseDate(line: String): LocalDate? {
        YMD.find(line)?.let {
            return localDate(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
        }
        EN_DATE.find(line)?.let {
            val month = MONTHS.getValue(it.groupValues[1].lowercase(Locale.US).take(3))
            return localDate(it.groupValues[3].toInt(), month, it.groupValues[2].toInt())
        }
        return null
    }

    /**
     * LocalDate.of throws for impossible dates; catching turns that into null so the line is not
     * treated as a date.
     */
    private fun localDate(y: Int, m: Int, d: Int): LocalDate? =
        try {
            LocalDate.of(y, m, d)
        } catch (e: Exception) {
            null
        }

    /**
     * Three or more dashes and nothing else; a shorter run is not a rule.
     */
    private fun isRule(line: String) = line.length >= 3 && line.all { it == '-' }

    private fun isHeader(line: String) = line.contains("ぴよログ") || line.contains("piyolog", true)

    /**
     * Spaces are removed before looking for 合計 so a spaced-out heading still counts; "total" is
     * checked case-insensitively on the unaltered line.
     */
    private fun isTotal(line: String): Boolean {
        val s = line.replace(" ", "").replace("\u3000", "")
        return s.contains("合計") || line.contains("total", ignoreCase = true)
    }

    /** 全角半角化 + 剥 BOM。 */
    private fun normalize(text: String): String {
        // The BOM is removed only at the very start. Full-width digits map by offset, e.g. ７
        // becomes 7, and ideographic and no-break spaces become plain spaces so the regexes' \s,
        // which covers only ASCII whitespace, matches them.
        val out = StringBuilder(text.length)
        for (ch in text.trimStart('\uFEFF')) {
            out.append(
                when {
                    ch in '０'..'９' -> ('0' + (ch - '０'))
                    ch == '：' -> ':'
                    ch == '（' -> '('
                    ch == '）' -> ')'
                    ch == '／' -> '/'
                    ch == '\u3000' || ch == '\u00A0' -> ' '
                    else -> ch
                }
            )
        }
        return out.toString()
    }
}

/*
 * Converts epoch milliseconds to the local calendar day in the given zone and formats it with
 * DAY_FMT.
 */
// 日期格式 yyyy/M/d（不补零）
private val DAY_FMT = DateTimeFormatter.ofPattern("yyyy/M/d")
fun formatPiyoDay(millis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().format(DAY_FMT)
