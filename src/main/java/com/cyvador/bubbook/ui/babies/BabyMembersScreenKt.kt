/*
 * Each private top-level function stores one value into a Compose MutableState passed in by the
 * caller, or returns the current value of a State, so the caller owns every holder. The helpers
 * share nothing and need no call order; each setter replaces the whole value, so lists and maps
 * must be passed complete.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.sync.BabyJoinRequestDto

// Small helpers that write or read the members screen's state holders.

private fun setMembersList(state: MutableState<List<BabyMemberEntity>>, list: List<BabyMemberEntity>) {
    state.value = list
}

private fun setFamilyNames(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun setJoinRequests(state: MutableState<List<BabyJoinRequestDto>>, list: List<BabyJoinRequestDto>) {
    state.value = list
}

private fun setInviteCode(state: MutableState<String>, s: String) {
    state.value = s
}

private fun sessionOf(state: State<SessionState>) = state.value

private fun setNameInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRoleInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEmailInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPhoneInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSearchQuery(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * A read made inside a composition registers the dependency, so later query writes re-run that
 * reader.
 */
private fun currentSearchQuery(state: State<String>) = state.value

/**
 * Passing null stores null, leaving no member selected.
 */
private fun setSelectedMember(state: MutableState<BabyMemberEntity?>, entity: BabyMemberEntity?) {
    state.value = entity
}

private fun setSelectedJoinRequest(state: MutableState<BabyJoinRequestDto?>, dto: BabyJoinRequestDto?) {
    state.value = dto
}

private fun setErrorMessage(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setConfirmText(state: MutableState<String>, s: String) {
    state.value = s
}
