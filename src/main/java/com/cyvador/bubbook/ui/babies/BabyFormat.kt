/*
 * Turns stored baby fields into display text. Gender codes map to string resources, and birthday
 * strings are parsed into LocalDateTime. Ages are measured from an anchor date: the due date when
 * premature correction applies, otherwise the birthday.
 */
package com.cyvador.bubbook.ui.babies

import androidx.annotation.StringRes
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/**
 * Only codes 0, 1 and 2 are mapped. Any other code throws IllegalStateException.
 */
@StringRes
fun Int.genderTextRes(): Int = when (this) {
    0 -> R.string.babies_gender_boy
    1 -> R.string.babies_gender_girl
    2 -> R.string.babies_gender_secret
    else -> error("未知性别编码: $this")
}

/** 依次尝试应用格式、ISO 日期、带偏移的日期时间和本地日期时间。 */
fun parseBabyBirthday(value: String): LocalDateTime {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) error("生日为空")
    // The app's own "yyyy-MM-dd HH:mm" form is tried first. So "2024-03-05 08:30" parses directly,
    // while "2024-03-05" falls through to an ISO date at midnight.
    return try {
        LocalDateTime.parse(trimmed, BABY_BIRTHDAY_FORMATTER)
    } catch (e: DateTimeParseException) {
        try {
            LocalDate.parse(trimmed).atStartOfDay()
        } catch (e1: DateTimeParseException) {
            try {
                OffsetDateTime.parse(trimmed).toLocalDateTime()
            } catch (e2: DateTimeParseException) {
                try {
                    LocalDateTime.parse(trimmed)
                } catch (e3: DateTimeParseException) {
                    error("无法解析生日: $trimmed")
                }
            }
        }
    }
}

fun parseBabyBirthdayDate(value: String): LocalDate = parseBabyBirthday(value).toLocalDate()

fun formatBabyBirthday(dt: LocalDateTime): String = dt.format(BABY_BIRTHDAY_FORMATTER)

fun babyAgeAnchorDate(baby: BabyEntity): LocalDate = if (baby.prematureCorrection) {
    baby.dueDate?.takeIf { it.isNotBlank() }?.let(LocalDate::parse)
        ?: parseBabyBirthdayDate(baby.birthday)
} else {
    parseBabyBirthdayDate(baby.birthday)
}

fun formatBabyAge(baby: BabyEntity, copy: UiCopy, today: LocalDate = LocalDate.now()): String {
    val anchor = babyAgeAnchorDate(baby)
    // A future anchor, such as an unreached due date, shows zero age instead of negative values.
    if (anchor.isAfter(today)) return copy(R.string.baby_age_zero)
    val months = ChronoUnit.MONTHS.between(anchor, today)
    // Days count from the last whole-month boundary. Anchor 2024-01-15 and today 2024-03-20 give 2
    // months and 5 days.
    val days = ChronoUnit.DAYS.between(anchor.plusMonths(months), today)
    return when {
        // With 14 months this shows 1 year 2 months. Days are dropped once a full year is reached.
        months >= 12 -> copy(R.string.baby_age_years_months, months / 12, months % 12)
        months > 0 -> copy(R.string.baby_age_months_days, months, days)
        else -> copy(R.string.baby_age_days, days)
    }
}

val BABY_BIRTHDAY_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
