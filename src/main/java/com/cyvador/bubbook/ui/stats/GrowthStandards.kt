/*
 * Parses a JSON table of growth standards, rejecting any malformed file, and interpolates the
 * seven SD reference values for an age in months. parseGrowthStandards decodes the text, requires
 * bands -3..+3 and the age unit month, then validates all six sex/metric tables. interpolateSd
 * relies on that validation.
 */
package com.cyvador.bubbook.ui.stats

import kotlinx.serialization.json.Json

private val growthJson = Json { ignoreUnknownKeys = false }

fun parseGrowthStandards(text: String): GrowthStandardsFile {
    val file = try {
        growthJson.decodeFromString(GrowthStandardsFile.serializer(), text)
    } catch (e: Exception) {
        error("生长标准表损坏: ${e.message}")
    }
    check(file.bands == listOf(-3, -2, -1, 0, 1, 2, 3)) { "生长标准表损坏: bands 必须是 -3..+3" }
    check(file.ageUnit == "month") { "生长标准表损坏: ageUnit 必须是 month" }
    for (tbl in listOf(
        file.tables.male.weight, file.tables.male.height, file.tables.male.head,
        file.tables.female.weight, file.tables.female.height, file.tables.female.head,
    )) validateTable(tbl)
    return file
}

private fun validateTable(tbl: GrowthMetricTable) {
    check(tbl.rows.isNotEmpty()) { "生长标准表损坏: 表为空" }
    var prev: Int? = null
    for (r in tbl.rows) {
        check(r.sd.size == 7) { "生长标准表损坏: sd.size != 7" }
        // Ages must strictly increase so that interpolateSd finds exactly one bracketing pair of
        // rows.
        check(prev == null || r.ageMonths > prev) { "生长标准表损坏: ageMonths 必须严格递增" }
        prev = r.ageMonths
    }
    check(tbl.maxAgeMonths == tbl.rows.last().ageMonths) { "生长标准表损坏: maxAgeMonths 须等于末行月龄" }
}

fun interpolateSd(table: GrowthMetricTable, ageMonths: Double): DoubleArray? {
    if (ageMonths < table.rows.first().ageMonths || ageMonths > table.maxAgeMonths) return null
    val rows = table.rows
    if (ageMonths == rows.first().ageMonths.toDouble()) return rows.first().sd.toDoubleArray()
    if (ageMonths == rows.last().ageMonths.toDouble()) return rows.last().sd.toDoubleArray()
    for (i in 0 until rows.lastIndex) {
        val row = rows[i]; val next = rows[i + 1]
        if (ageMonths == row.ageMonths.toDouble()) return row.sd.toDoubleArray()
        if (ageMonths > row.ageMonths && ageMonths < next.ageMonths) {
            // Example: with rows at 3 and 6 months and an age of 4.5, t is 0.5, so each SD value
            // is the midpoint of the two rows.
            val t = (ageMonths - row.ageMonths) / (next.ageMonths - row.ageMonths)
            return DoubleArray(7) { k -> row.sd[k] + (next.sd[k] - row.sd[k]) * t }
        }
    }
    error("生长标准表损坏: 找不到月龄 $ageMonths 的夹行")
}
