/*
 * Works out when a bottle-formula supply item expires and when to remind about it. requireFields
 * checks the raw fields. expiryDate turns them into a single LocalDate, the earlier of the sealed
 * limit and the opened date plus shelf days. isExpired and notifyAtMillis both work from that
 * date. Every date string goes through parseDate, so a malformed value makes these methods throw
 * IllegalStateException instead of returning.
 */
package com.cyvador.bubbook.data.inventory

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException

/**
 * 调配奶粉的保质期规则：过期日 = min(未开封保质期, 开封日 + 开封后保质天数)。
 */
object FormulaExpiry {
    /** 过期当天 10:00 提醒。 */
    val NOTIFY_AT: LocalTime = LocalTime.of(10, 0)

    /**
     * 校验到期相关字段：非奶粉品类不能填；奶粉的日期须合法，开封日与开封后保质天数要成对出现，
     * 天数须大于 0。不合法时抛 IllegalStateException。
     */
    fun requireFields(item: HouseholdSupplyItemEntity) {
        // Any category other than bottle_formula must leave all three expiry fields null.
        if (item.usedIn != "bottle_formula") {
            check(item.unopenedExpiry == null && item.openedOn == null && item.openShelfDays == null) {
                "非奶粉品类不能填写到期"
            }
        } else {
            parseDate(item.unopenedExpiry, "未开封保质期")
            val opened = parseDate(item.openedOn, "开封日")
            // Opened date and shelf days must both be null or both be set; either one alone fails.
            check((opened == null) == (item.openShelfDays == null)) { "开封日和开封后保质天数要一起填" }
            item.openShelfDays?.let { check(it > 0) { "开封后保质天数必须大于 0" } }
        }
    }

    /**
     * 过期日；非奶粉品类，或未开封保质期与开封后到期都无法得出时为 null。
     */
    fun expiryDate(item: HouseholdSupplyItemEntity): LocalDate? {
        if (item.usedIn != "bottle_formula") return null
        val sealedUntil = parseDate(item.unopenedExpiry, "未开封保质期")
        val openedDate = parseDate(item.openedOn, "开封日")
        item.openShelfDays?.let { check(it > 0) { "开封后保质天数必须大于 0" } }
        // Null unless both the opened date and the shelf days are present; opened on day D with 30
        // shelf days gives D+30.
        val openedUntil = openedDate?.let { item.openShelfDays?.let { shelfDays -> it.plusDays(shelfDays.toLong()) } }

        return when {
        // With no opened limit the sealed date is returned as is, which may itself be null.
        openedUntil == null -> sealedUntil
        // 两者都有时取更早的那个
        sealedUntil != null && sealedUntil.isBefore(openedUntil) -> sealedUntil
        else -> openedUntil
        }
    }

    /**
     * Counts as expired from the expiry day itself: today equal to expiry gives true, and a null
     * expiry gives false.
     */
    fun isExpired(expiry: LocalDate?, today: LocalDate): Boolean =
        expiry != null && !today.isBefore(expiry)

    /**
     * 提醒发到过期当天的 10:00；已经过了当天就不排了。
     */
    fun notifyAtMillis(expiry: LocalDate, nowMillis: Long, zone: ZoneId): Long? {
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        // On the expiry day itself a time is still returned, even when 10:00 has already passed.
        if (today.isAfter(expiry)) return null
        return expiry.atTime(NOTIFY_AT).atZone(zone).toInstant().toEpochMilli()
    }

    private fun parseDate(raw: String?, label: String): LocalDate? {
        if (raw == null) return null
        // Surrounding whitespace or an empty string is rejected rather than trimmed;
        // LocalDate.parse accepts only ISO yyyy-MM-dd.
        check(raw == raw.trim() && raw.isNotEmpty()) { "$label 不合法" }
        return try {
            LocalDate.parse(raw)
        } catch (e: DateTimeParseException) { error("$label 不合法") }
    }
}
