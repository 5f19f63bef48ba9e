/*
 * Builds the mainland China child vaccine plan as a fixed list of dose seeds, marked free
 * (national program) or self-paid, and exposes it through the VaccinePlanTemplate members.
 * Per-family display info sits in a separate map. It is looked up by cutting the family segment
 * out of a "cn:family:dose" templateKey. fundingOf reads a dose's own funding first and falls back
 * to that family info. The date helpers pair up: recommendedDate turns a month age into a date and
 * inferAgeMonths turns it back. administeredAtMillis and administeredLocal convert
 * minute-precision local times to stored epoch millis and back. planEntryId derives a
 * deterministic name-based UUID, so the same baby and key always produce the same plan entry.
 */
package com.cyvador.bubbook.data.vaccine

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.babies.parseBabyBirthdayDate
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * 中国大陆儿童免疫规划模板：免费（国家免疫规划）与自费疫苗的剂次表、按疫苗大类的展示信息，
 * 以及 entryId / templateKey 相关的工具函数。
 */
object ChinaVaccineTemplate : VaccinePlanTemplate {
    /**
     * Every templateKey in DOSES begins with "cn:", which is the only prefix infoOf and the family
     * lookup accept.
     */
    override val planId: String = "cn"

    override val sourceRes: Int = R.string.vaccine_source_cn

    /** 日期字符串统一使用的格式（yyyy-MM-dd）。 */
    val DATE_FMT: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * 52 条种子（22 免费 + 30 自费）。
     *
     * 流感按季列出：首季两剂，之后第 2~6 季各一剂。
     */
    val DOSES: List<VaccineTemplateDose> = listOf(
        free("cn:hepb:1", "乙肝疫苗", 0, 1, 3, R.string.vaccine_hepb),
        free("cn:bcg:1", "卡介苗", 0, 1, 1, R.string.vaccine_bcg),
        free("cn:hepb:2", "乙肝疫苗", 1, 2, 3, R.string.vaccine_hepb),
        free("cn:ipv:1", "脊灰灭活疫苗", 2, 1, 4, R.string.vaccine_ipv),
        free("cn:dtap:1", "百白破疫苗", 2, 1, 5, R.string.vaccine_dtap),
        free("cn:ipv:2", "脊灰灭活疫苗", 3, 2, 4, R.string.vaccine_ipv),
        free("cn:ipv:3", "脊灰减毒活疫苗（口服）", 4, 3, 4, R.string.vaccine_bopv),
        free("cn:dtap:2", "百白破疫苗", 4, 2, 5, R.string.vaccine_dtap),
        free("cn:hepb:3", "乙肝疫苗", 6, 3, 3, R.string.vaccine_hepb),
        free("cn:dtap:3", "百白破疫苗", 6, 3, 5, R.string.vaccine_dtap),
        free("cn:mpsv_a:1", "A群流脑疫苗", 6, 1, 2, R.string.vaccine_mpsv_a),
        free("cn:mmr:1", "麻腮风疫苗", 8, 1, 2, R.string.vaccine_mmr),
        free("cn:je_l:1", "乙脑减毒活疫苗", 8, 1, 2, R.string.vaccine_je_l),
        free("cn:mpsv_a:2", "A群流脑疫苗", 9, 2, 2, R.string.vaccine_mpsv_a),
        free("cn:mmr:2", "麻腮风疫苗", 18, 2, 2, R.string.vaccine_mmr),
        free("cn:dtap:4", "百白破疫苗", 18, 4, 5, R.string.vaccine_dtap),
        free("cn:hepa_l:1", "甲肝减毒活疫苗", 18, 1, 1, R.string.vaccine_hepa_l),
        free("cn:je_l:2", "乙脑减毒活疫苗", 24, 2, 2, R.string.vaccine_je_l),
        free("cn:mpsv_ac:1", "A群C群流脑疫苗", 36, 1, 2, R.string.vaccine_mpsv_ac),
        free("cn:ipv:4", "脊灰减毒活疫苗（口服）", 48, 4, 4, R.string.vaccine_bopv),
        free("cn:dtap:5", "百白破疫苗", 72, 5, 5, R.string.vaccine_dtap),
        free("cn:mpsv_ac:2", "A群C群流脑疫苗", 72, 2, 2, R.string.vaccine_mpsv_ac),

        // —— 自费（30）——
        paid("cn:penta:1", "五联疫苗", 2, 1, 4, R.string.vaccine_penta, 600, 700),
        paid("cn:penta:2", "五联疫苗", 3, 2, 4, R.string.vaccine_penta, 600, 700),
        paid("cn:penta:3", "五联疫苗", 4, 3, 4, R.string.vaccine_penta, 600, 700),
        paid("cn:penta:4", "五联疫苗", 18, 4, 4, R.string.vaccine_penta, 600, 700),
        paid("cn:tetra:1", "四联疫苗", 3, 1, 4, R.string.vaccine_tetra, 300, 500),
        paid("cn:tetra:2", "四联疫苗", 4, 2, 4, R.string.vaccine_tetra, 300, 500),
        paid("cn:tetra:3", "四联疫苗", 5, 3, 4, R.string.vaccine_tetra, 300, 500),
        paid("cn:tetra:4", "四联疫苗", 18, 4, 4, R.string.vaccine_tetra, 300, 500),
        paid("cn:hib:1", "Hib疫苗", 2, 1, 4, R.string.vaccine_hib, 60, 160),
        paid("cn:hib:2", "Hib疫苗", 3, 2, 4, R.string.vaccine_hib, 60, 160),
        paid("cn:hib:3", "Hib疫苗", 4, 3, 4, R.string.vaccine_hib, 60, 160),
        paid("cn:hib:4", "Hib疫苗", 18, 4, 4, R.string.vaccine_hib, 60, 160),
        paid("cn:pcv13:1", "13价肺炎球菌疫苗", 2, 1, 4, R.string.vaccine_pcv13, 450, 700),
        paid("cn:pcv13:2", "13价肺炎球菌疫苗", 4, 2, 4, R.string.vaccine_pcv13, 450, 700),
        paid("cn:pcv13:3", "13价肺炎球菌疫苗", 6, 3, 4, R.string.vaccine_pcv13, 450, 700),
        paid("cn:pcv13:4", "13价肺炎球菌疫苗", 12, 4, 4, R.string.vaccine_pcv13, 450, 700),
        paid("cn:rota:1", "轮状病毒疫苗", 2, 1, 3, R.string.vaccine_rota, 280, 300),
        paid("cn:rota:2", "轮状病毒疫苗", 3, 2, 3, R.string.vaccine_rota, 280, 300),
        paid("cn:rota:3", "轮状病毒疫苗", 4, 3, 3, R.string.vaccine_rota, 280, 300),
        paid("cn:ev71:1", "手足口疫苗", 6, 1, 2, R.string.vaccine_ev71, 180, 220),
        paid("cn:ev71:2", "手足口疫苗", 7, 2, 2, R.string.vaccine_ev71, 180, 220),
        paid("cn:varicella:1", "水痘疫苗", 12, 1, 2, R.string.vaccine_varicella, 160, 220),
        paid("cn:varicella:2", "水痘疫苗", 48, 2, 2, R.string.vaccine_varicella, 160, 220),
        paid("cn:flu:s1d1", "流感疫苗（首季）", 6, 1, 2, R.string.vaccine_cn_flu_first, 60, 160),
        paid("cn:flu:s1d2", "流感疫苗（首季）", 7, 2, 2, R.string.vaccine_cn_flu_first, 60, 160),
        paid("cn:flu:s2", "流感疫苗（第 2 季）", 18, 1, 1, R.string.vaccine_cn_flu_s2, 60, 160),
        paid("cn:flu:s3", "流感疫苗（第 3 季）", 30, 1, 1, R.string.vaccine_cn_flu_s3, 60, 160),
        paid("cn:flu:s4", "流感疫苗（第 4 季）", 42, 1, 1, R.string.vaccine_cn_flu_s4, 60, 160),
        paid("cn:flu:s5", "流感疫苗（第 5 季）", 54, 1, 1, R.string.vaccine_cn_flu_s5, 60, 160),
        paid("cn:flu:s6", "流感疫苗（第 6 季）", 66, 1, 1, R.string.vaccine_cn_flu_s6, 60, 160),
    )

    /**
     * Returns the same DOSES list instance on every read; nothing is rebuilt or copied per call.
     */
    override val doses: List<VaccineTemplateDose>
        get() = DOSES

    // 按疫苗大类（templateKey 中 "cn:" 之后、第一个 ':' 之前的部分）集中一份展示信息，避免逐剂重复。
    private val INFO_BY_FAMILY: Map<String, CnVaccineInfo> = mapOf(
        "hepb" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_hepb_disease, R.string.vaccine_info_hepb_tip),
        "bcg" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_bcg_disease, R.string.vaccine_info_bcg_tip),
        "ipv" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_ipv_disease, R.string.vaccine_info_ipv_tip),
        "dtap" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_dtap_disease, R.string.vaccine_info_dtap_tip),
        "dt" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_dtap_disease, R.string.vaccine_info_dt_tip), // 与 dtap 共用疾病说明
        "mpsv_a" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_men_disease, R.string.vaccine_info_mpsv_a_tip),
        "mpsv_ac" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_men_disease, R.string.vaccine_info_mpsv_ac_tip),
        "mmr" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_mmr_disease, R.string.vaccine_info_mmr_tip),
        "je_l" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_je_disease, R.string.vaccine_info_je_tip),
        "hepa_l" to CnVaccineInfo(VaccineFunding.FREE, null, null,
            R.string.vaccine_info_hepa_disease, R.string.vaccine_info_hepa_tip),
        "penta" to CnVaccineInfo(VaccineFunding.SELF_PAID, 600, 700,
            R.string.vaccine_info_penta_disease, R.string.vaccine_info_penta_tip),
        "tetra" to CnVaccineInfo(VaccineFunding.SELF_PAID, 300, 500,
            R.string.vaccine_info_tetra_disease, R.string.vaccine_info_tetra_tip),
        "hib" to CnVaccineInfo(VaccineFunding.SELF_PAID, 60, 160,
            R.string.vaccine_info_hib_disease, R.string.vaccine_info_hib_tip),
        "pcv13" to CnVaccineInfo(VaccineFunding.SELF_PAID, 450, 700,
            R.string.vaccine_info_pcv13_disease, R.string.vaccine_info_pcv13_tip),
        "rota" to CnVaccineInfo(VaccineFunding.SELF_PAID, 280, 300,
            R.string.vaccine_info_rota_disease, R.string.vaccine_info_rota_tip),
        "ev71" to CnVaccineInfo(VaccineFunding.SELF_PAID, 180, 220,
            R.string.vaccine_info_ev71_disease, R.string.vaccine_info_ev71_tip),
        "varicella" to CnVaccineInfo(VaccineFunding.SELF_PAID, 160, 220,
            R.string.vaccine_info_varicella_disease, R.string.vaccine_info_varicella_tip),
        "flu" to CnVaccineInfo(VaccineFunding.SELF_PAID, 60, 160,
            R.string.vaccine_info_flu_disease, R.string.vaccine_info_flu_tip),
    )

    /** 按疫苗大类查展示信息（费用/价格/疾病说明/提示）；非 "cn:" 前缀的 key 返回 null。 */
    fun infoOf(templateKey: String): CnVaccineInfo? {
        // Keys from other sources, such as customTemplateKey's "custom:" keys, return null here
        // before any parsing. Custom entries therefore never receive family info.
        if (!templateKey.startsWith("cn:")) return null
        // Example: "cn:flu:s1d2" becomes "flu:s1d2", then "flu". A key with no second colon, such
        // as "cn:hepb", keeps the whole remainder "hepb", because substringBefore returns the full
        // string when the delimiter is absent.
        val family = templateKey.removePrefix("cn:").substringBefore(':')
        // A family segment missing from INFO_BY_FAMILY gives null, so callers must handle null
        // even for "cn:" keys.
        return INFO_BY_FAMILY[family]
    }

    /** 涉及费用（免费/自费）的统一来源：优先剂次自带，否则按疫苗大类。 */
    fun fundingOf(templateKey: String): VaccineFunding? =
        VaccineTemplates.doseOrNull(templateKey)?.funding ?: infoOf(templateKey)?.funding

    /**
     * 把"第 N 月龄"换算为推荐日期（宝宝生日 + N 月，月末日期按目标月的天数截取）。
     * 示例（按 yyyy-MM-dd）：
     *   "2024-05-15" + 12 → "2025-05-15"
     *   "2024-05-15" + 0  → "2024-05-15"
     *
     * @throws IllegalArgumentException 月龄为负
     */
    fun recommendedDate(birthday: LocalDate, months: Int): LocalDate {
        // Only negative ages are rejected, with an IllegalArgumentException carrying the offending
        // value. Zero is allowed and returns the birthday unchanged, which is what the month-0
        // doses such as "cn:hepb:1" and "cn:bcg:1" rely on.
        require(months >= 0) { "推荐月龄不能为负: $months" }
        // plusMonths clamps to the last valid day of the target month. For example, 2024-01-31
        // plus 1 gives 2024-02-29. Passing that pair to inferAgeMonths yields 0 rather than 1,
        // because ChronoUnit.MONTHS only counts a month once the day of month is reached again.
        // Round-trips are exact only when the birth day exists in the target month.
        return birthday.plusMonths(months.toLong())
    }

    /**
     * 计算某条目的稳定 entryId（同一 (babyId, templateKey) 永远得到同一个 UUID）：
     *   UUID.nameUUIDFromBytes("$babyId:$templateKey".toByteArray(UTF_8))
     * 自定义条目用 "custom:" 前缀的 templateKey，同样走此公式。
     * 此公式确保：
     *   - 同一宝宝、同一条目多次计算 → entryId 不变。
     *   - 不同宝宝、同一条目 → entryId 不同 → 多宝宝独立计划。
     *   - 跨设备、重装后同一 (babyId, templateKey) 仍算出同一 entryId。
     */
    fun planEntryId(babyId: UUID, templateKey: String): UUID =
        UUID.nameUUIDFromBytes("$babyId:$templateKey".toByteArray(Charsets.UTF_8))

    /** 用户自定义疫苗使用的 templateKey（"custom:" 前缀，与 "cn:" 开头的模板 key 不重叠）。 */
    fun customTemplateKey(id: UUID): String = "custom:$id"

    /** 是否为用户自定义疫苗条目（vs. 模板条目）。 */
    fun isCustomKey(templateKey: String): Boolean = templateKey.startsWith("custom:")

    /** 是否为五联疫苗条目（templateKey=cn:penta:N）。 */
    fun isPentaKey(templateKey: String): Boolean = templateKey.startsWith("cn:penta:")

    /** 是否为四联疫苗条目（templateKey=cn:tetra:N）。 */
    fun isTetraKey(templateKey: String): Boolean = templateKey.startsWith("cn:tetra:")

    /** 是否为组合苗条目（五联/四联）。 */
    fun isComboKey(templateKey: String): Boolean = isPentaKey(templateKey) || isTetraKey(templateKey)

    /**
     * 推算从生日到推荐日期的整月数（向下取整，最小为 0）。
     */
    fun inferAgeMonths(birthday: LocalDate, recommended: LocalDate): Int =
        ChronoUnit.MONTHS.between(birthday, recommended).toInt().coerceAtLeast(0)

    /** 字符串版本：birthdayRaw 必须能被 [parseBabyBirthdayDate] 解析；recommendedYmd 必须是 yyyy-MM-dd。 */
    fun inferAgeMonths(birthdayRaw: String, recommendedYmd: String): Int =
        inferAgeMonths(
            birthday = parseBabyBirthdayDate(birthdayRaw),
            recommended = LocalDate.parse(recommendedYmd, DATE_FMT),
        )

    /**
     * 把用户在 UI 填的"接种时间"（分钟精度、按本地时区）转成 epoch millis 落库。
     * 统一封装归一化（秒 / 纳秒归零）+ 时区，调用方只管传本地时刻。
     */
    fun administeredAtMillis(at: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): Long =
        at.withSecond(0).withNano(0).atZone(zone).toInstant().toEpochMilli()

    /** 把库里的接种时间戳转回本地 LocalDateTime（默认按系统时区，秒 / 纳秒归零）。 */
    fun administeredLocal(millis: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDateTime =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDateTime().withSecond(0).withNano(0)

    // 内部构造辅助，避免 doses 列表里逐项手写全部字段。
    private fun free(key: String, name: String, months: Int, n: Int, m: Int, nameRes: Int) =
        VaccineTemplateDose(key, name, months, n, m,
            includedByDefault = true,
            nameRes = nameRes, funding = VaccineFunding.FREE)

    /**
     * Takes the same leading positional fields as free, in the same order: key, display name,
     * recommended month age, dose number n and total doses m. It then fixes isNationalImmunization
     * to false and funding to SELF_PAID, and stores the price range in CNY on the dose. The same
     * price pair is repeated per family in INFO_BY_FAMILY. fundingOf and infoOf read those two
     * sources separately, so a price or funding change has to be made in both places to stay
     * consistent.
     */
    private fun paid(key: String, name: String, months: Int, n: Int, m: Int, nameRes: Int,
                     priceMin: Int, priceMax: Int) =
        VaccineTemplateDose(key, name, months, n, m,
            includedByDefault = false,
            nameRes = nameRes, funding = VaccineFunding.SELF_PAID,
            priceMin = priceMin, priceMax = priceMax)
}
