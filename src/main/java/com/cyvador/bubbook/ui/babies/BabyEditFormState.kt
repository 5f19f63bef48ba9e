/*
 * Holds a baby profile's editable fields as Compose snapshot state, so a form reading them
 * recomposes when any one changes. loadFrom overwrites every field from a stored BabyEntity plus
 * the caller's ownership flag and member count. applyObservedShareCode can run afterward to update
 * only the share code.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.cyvador.bubbook.data.babies.BabyEntity

class BabyEditFormState {
    var nickname by mutableStateOf("")
    var title by mutableStateOf("")
    var birthday by mutableStateOf("")
    var gender by mutableIntStateOf(0)
    var avatarPath by mutableStateOf("")
    var themeColor by mutableStateOf(THEME_COLORS.first())
    var dueDate by mutableStateOf("")
    var prematureCorrection by mutableStateOf(false)
    var isDefault by mutableStateOf(false)
    var originalCreatedAt by mutableLongStateOf(0L)
    var shareCode by mutableStateOf("")
    var ownerUserId by mutableStateOf("")
    var isOwner by mutableStateOf(true)
    var fridgeTtlDays by mutableIntStateOf(4)
    var memberCount by mutableIntStateOf(1)

    fun loadFrom(baby: BabyEntity, isOwner: Boolean, memberCount: Int) {
        nickname = baby.nickName
        title = baby.title
        // The stored birthday is parsed and then re-formatted, so the field holds
        // formatBabyBirthday's text rather than the raw stored string.
        birthday = formatBabyBirthday(parseBabyBirthday(baby.birthday))
        gender = baby.gender
        avatarPath = baby.avatarPath
        themeColor = baby.themeColor
        // A null due date becomes an empty string, matching this field's default.
        dueDate = baby.dueDate ?: ""
        prematureCorrection = baby.prematureCorrection
        isDefault = baby.isDefault
        // Stays 0L until loadFrom runs.
        originalCreatedAt = baby.createdAt
        shareCode = baby.shareCode
        ownerUserId = baby.ownerUserId
        this.isOwner = isOwner
        fridgeTtlDays = baby.fridgeTtlDays
        this.memberCount = memberCount
    }

    fun applyObservedShareCode(observed: String?) {
        // Both the current code and the observed value, which may be null, go to
        // mergeObservedShareCode, and its result replaces shareCode.
        shareCode = mergeObservedShareCode(shareCode, observed)
    }
}
