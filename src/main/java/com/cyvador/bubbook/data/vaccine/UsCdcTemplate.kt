/*
 * Defines the US plan as a singleton VaccinePlanTemplate whose data is one fixed list of dose
 * rows. Each row is built through the private dose helper, which takes its arguments in a compact
 * order and reorders them into a VaccineTemplateDose. A row carries a key of the form
 * us:<series>:<position> and a Chinese display name plus its string resource. It also holds the
 * start age in months, the dose's position n within a series of m, a category, an optional end
 * month, a default-inclusion flag and an optional note resource.
 */
package com.cyvador.bubbook.data.vaccine

import com.cyvador.bubbook.R

/**
 * US CDC childhood immunization schedule template.
 */
object UsCdcTemplate : VaccinePlanTemplate {
    /**
     * Plan identifier; every dose key in the list below repeats it as the leading "us:" segment.
     */
    override val planId: String = "us"
    /**
     * String resource naming the schedule's source, exposed through the template contract.
     */
    override val sourceRes: Int = R.string.vaccine_source_us

    /**
     * Short local aliases for the three categories so each dose row fits on one line; rows pass
     * routine, hr or sd instead of naming VaccineCategory each time.
     */
    private val routine = VaccineCategory.ROUTINE
    private val hr = VaccineCategory.HIGH_RISK
    private val sd = VaccineCategory.SHARED_DECISION

    /**
     * Rows are grouped by vaccine, and within a group n runs from 1 to m with the same m on every
     * row; for example, the three hepatitis B rows start at months 0, 1 and 6 as doses 1, 2 and 3
     * of 3, and the last ends at 18. Influenza is split: the first season is a 2-dose series at
     * months 6 and 7, and each later season is its own 1-of-1 series with a distinct key, starting
     * 12 months apart from 18 to 66.
     */
    override val doses: List<VaccineTemplateDose> = listOf(
        // RSV monoclonal antibody, first season: from birth (range end = 7mo).
        dose("us:rsv_mab:1", "RSV 单抗", R.string.vaccine_us_rsv_mab, 0, 1, 1, routine, 7, true, R.string.vaccine_note_us_rsv_maternal),
        // RSV monoclonal antibody, second season for high-risk children (8–19 months).
        dose("us:rsv_mab_hr:1", "RSV 单抗（第二季）", R.string.vaccine_us_rsv_mab_hr, 8, 1, 1, hr, 19, false, null),
        // Hepatitis B: birth, 1–2mo, and 6–18mo (range end = 18mo)
        dose("us:hepb:1", "乙肝疫苗", R.string.vaccine_us_hepb, 0, 1, 3, routine, null, true, null),
        dose("us:hepb:2", "乙肝疫苗", R.string.vaccine_us_hepb, 1, 2, 3, routine, 2, true, null),
        dose("us:hepb:3", "乙肝疫苗", R.string.vaccine_us_hepb, 6, 3, 3, routine, 18, true, null),
        // Rotavirus: 2/4/6 months; the third dose (RV5) is not included by default.
        dose("us:rv:1", "轮状病毒疫苗", R.string.vaccine_us_rv, 2, 1, 3, routine, null, true, null),
        dose("us:rv:2", "轮状病毒疫苗", R.string.vaccine_us_rv, 4, 2, 3, routine, null, true, null),
        dose("us:rv:3", "轮状病毒疫苗", R.string.vaccine_us_rv, 6, 3, 3, routine, null, false, R.string.vaccine_note_us_rv5),
        // DTaP: 2/4/6 months, booster 15–18 months, final at 4–6y (range end = 72mo)
        dose("us:dtap:1", "百白破疫苗", R.string.vaccine_us_dtap, 2, 1, 5, routine, null, true, null),
        dose("us:dtap:2", "百白破疫苗", R.string.vaccine_us_dtap, 4, 2, 5, routine, null, true, null),
        dose("us:dtap:3", "百白破疫苗", R.string.vaccine_us_dtap, 6, 3, 5, routine, null, true, null),
        dose("us:dtap:4", "百白破疫苗", R.string.vaccine_us_dtap, 15, 4, 5, routine, 18, true, null),
        dose("us:dtap:5", "百白破疫苗", R.string.vaccine_us_dtap, 48, 5, 5, routine, 72, true, null),
        // Hib: 2/4/6 months (third dose brand-dependent) and booster 12–15 months
        dose("us:hib:1", "Hib 疫苗", R.string.vaccine_us_hib, 2, 1, 4, routine, null, true, null),
        dose("us:hib:2", "Hib 疫苗", R.string.vaccine_us_hib, 4, 2, 4, routine, null, true, null),
        dose("us:hib:3", "Hib 疫苗", R.string.vaccine_us_hib, 6, 3, 4, routine, null, false, R.string.vaccine_note_us_hib_brand),
        dose("us:hib:4", "Hib 疫苗", R.string.vaccine_us_hib, 12, 4, 4, routine, 15, true, R.string.vaccine_note_us_hib_booster),
        // PCV: 2/4/6 months, booster 12–15 months
        dose("us:pcv:1", "肺炎球菌结合疫苗", R.string.vaccine_us_pcv, 2, 1, 4, routine, null, true, null),
        dose("us:pcv:2", "肺炎球菌结合疫苗", R.string.vaccine_us_pcv, 4, 2, 4, routine, null, true, null),
        dose("us:pcv:3", "肺炎球菌结合疫苗", R.string.vaccine_us_pcv, 6, 3, 4, routine, null, true, null),
        dose("us:pcv:4", "肺炎球菌结合疫苗", R.string.vaccine_us_pcv, 12, 4, 4, routine, 15, true, null),
        // IPV (poliomyelitis): 2/4 months, 6–18 months, booster 4–6y (range end = 72mo)
        dose("us:ipv:1", "脊灰灭活疫苗", R.string.vaccine_us_ipv, 2, 1, 4, routine, null, true, null),
        dose("us:ipv:2", "脊灰灭活疫苗", R.string.vaccine_us_ipv, 4, 2, 4, routine, null, true, null),
        dose("us:ipv:3", "脊灰灭活疫苗", R.string.vaccine_us_ipv, 6, 3, 4, routine, 18, true, null),
        dose("us:ipv:4", "脊灰灭活疫苗", R.string.vaccine_us_ipv, 48, 4, 4, routine, 72, true, null),
        // COVID-19: shared decision, from 6 months.
        dose("us:covid:1", "新冠疫苗", R.string.vaccine_us_covid, 6, 1, 1, sd, null, false, R.string.vaccine_note_us_covid),
        // Influenza: the first season is a 2-dose series from 6 months;
        // every later season is a single dose.
        dose("us:flu:s1d1", "流感疫苗（首季）", R.string.vaccine_us_flu_first, 6, 1, 2, routine, null, true, R.string.vaccine_note_us_flu),
        dose("us:flu:s1d2", "流感疫苗（首季）", R.string.vaccine_us_flu_first, 7, 2, 2, routine, null, true, R.string.vaccine_note_us_flu),
        dose("us:flu:s2", "流感疫苗（第 2 季）", R.string.vaccine_us_flu_s2, 18, 1, 1, routine, null, true, R.string.vaccine_note_us_flu),
        dose("us:flu:s3", "流感疫苗（第 3 季）", R.string.vaccine_us_flu_s3, 30, 1, 1, routine, null, true, R.string.vaccine_note_us_flu),
        dose("us:flu:s4", "流感疫苗（第 4 季）", R.string.vaccine_us_flu_s4, 42, 1, 1, routine, null, true, R.string.vaccine_note_us_flu),
        dose("us:flu:s5", "流感疫苗（第 5 季）", R.string.vaccine_us_flu_s5, 54, 1, 1, routine, null, true, R.string.vaccine_note_us_flu),
        dose("us:flu:s6", "流感疫苗（第 6 季）", R.string.vaccine_us_flu_s6, 66, 1, 1, routine, null, true, R.string.vaccine_note_us_flu),
        // MMR: 12–15 months, then 4–6 years (range end = 72mo)
        dose("us:mmr:1", "麻腮风疫苗", R.string.vaccine_us_mmr, 12, 1, 2, routine, 15, true, null),
        dose("us:mmr:2", "麻腮风疫苗", R.string.vaccine_us_mmr, 48, 2, 2, routine, 72, true, null),
        // Varicella: 12–15 months, then 4–6 years (range end = 72mo)
        dose("us:var:1", "水痘疫苗", R.string.vaccine_us_var, 12, 1, 2, routine, 15, true, null),
        dose("us:var:2", "水痘疫苗", R.string.vaccine_us_var, 48, 2, 2, routine, 72, true, null),
        // Hepatitis A: first dose 12–23 months, second from 18 months.
        dose("us:hepa:1", "甲肝疫苗", R.string.vaccine_us_hepa, 12, 1, 2, routine, 23, true, null),
        dose("us:hepa:2", "甲肝疫苗", R.string.vaccine_us_hepa, 18, 2, 2, routine, null, true, R.string.vaccine_note_us_hepa),
        // Meningococcal ACWY for high-risk children, from 2 months (range end = 120mo); not included by default.
        dose("us:menacwy_hr:1", "流脑 ACWY 疫苗", R.string.vaccine_us_menacwy, 2, 1, 1, hr, 120, false, R.string.vaccine_note_us_menacwy),
    )

    /**
     * Argument order here differs from the VaccineTemplateDose constructor: nameRes moves from
     * third to ninth place and included moves ahead of category. Because months, n, m and the
     * resource ids are all Int, a swapped position on either side still compiles, so any change to
     * one order means checking the mapping below by hand; for instance us:hib:3 passes months 6, n
     * 3, m 4, included false and the brand note.
     */
    private fun dose(
        key: String,
        name: String,
        nameRes: Int,
        months: Int,
        n: Int,
        m: Int,
        category: VaccineCategory,
        rangeEnd: Int?,
        included: Boolean,
        noteRes: Int?,
    ): VaccineTemplateDose =
        VaccineTemplateDose(key, name, months, n, m, included, category, rangeEnd, nameRes, noteRes)
}
