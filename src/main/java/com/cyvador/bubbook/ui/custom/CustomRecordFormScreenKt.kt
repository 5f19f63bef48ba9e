/*
 * Passes values into the custom record form and keeps the small accessors for its Compose state
 * holders. The two private composables send every argument, in the same order, to CustomRecordBody
 * and CustomRecordFormScreen, and add no logic of their own. The one-line functions below each
 * write one holder or read one: MutableState goes through value, MutableLongState through
 * longValue and MutableIntState through intValue. Any composable that reads a holder during
 * composition is recomposed once a new value is written through these functions.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.record.FormLeaveSnapshot
import java.util.UUID

// Recomposes the body with the same arguments it was last called with.
@Composable
private fun CustomRecordBodyContent(
    isEdit: Boolean,
    title: String,
    hasUnsavedChanges: Boolean,
    errorMessage: String?,
    snackbarMessage: String?,
    previewCount: Int,
    showImportPicker: Boolean,
    hasMore: Boolean,
    onSelectImage: () -> Unit,
    onTakePhoto: () -> Unit,
    typeId: Long,
    selectedTypeId: Long,
    onNavigateToAddType: () -> Unit,
    onNavigateToEditType: () -> Unit,
    selectedWidgetStyleId: Long,
    onSelectWidgetStyle: () -> Unit,
    hasAnchorSlot: Boolean,
    effectiveLayoutId: String,
    anchorName: String,
    dateDisplay: String,
    onTitleChange: (String) -> Unit,
    onAnchorNameChange: (String) -> Unit,
    stickerFocal: String,
    typeOptions: List<CustomRecordTypeEntity>,
    initialFocusTab: String,
    onStickerFocalChange: (String) -> Unit,
    blurUnfocused: Boolean,
    newTypeName: String,
    onNewTypeNameChange: (String) -> Unit,
    note: String,
    onCreateType: () -> Unit,
    onCancelCreateType: () -> Unit,
) {
    // Arguments go by position, so their order must match CustomRecordBody's parameter list
    // exactly. Many neighbouring parameters share a type, such as the String fields, the Long ids
    // and the () -> Unit callbacks. If two of them are swapped, the code still compiles but each
    // value lands in the other's slot.
    CustomRecordBody(
        isEdit,
        title,
        hasUnsavedChanges,
        errorMessage,
        snackbarMessage,
        previewCount,
        showImportPicker,
        hasMore,
        onSelectImage,
        onTakePhoto,
        typeId,
        selectedTypeId,
        onNavigateToAddType,
        onNavigateToEditType,
        selectedWidgetStyleId,
        onSelectWidgetStyle,
        hasAnchorSlot,
        effectiveLayoutId,
        anchorName,
        dateDisplay,
        onTitleChange,
        onAnchorNameChange,
        stickerFocal,
        typeOptions,
        initialFocusTab,
        onStickerFocalChange,
        blurUnfocused,
        newTypeName,
        onNewTypeNameChange,
        note,
        onCreateType,
        onCancelCreateType,
    )
}

// Recomposes the screen with the same arguments it was last called with.
@Composable
private fun CustomRecordFormScreenContent(
    controller: NavHostController,
    customType: String,
    recordId: String?,
    imageUris: String?,
    onLiveLeaveChange: (com.cyvador.bubbook.ui.component.live.LiveLeaveState?) -> Unit,
) {
    // All five values are passed through unchanged. recordId and imageUris may be null, and so may
    // the LiveLeaveState handed to onLiveLeaveChange.
    CustomRecordFormScreen(controller, customType, recordId, imageUris, onLiveLeaveChange)
}

// Setters and a getter for the screen's delegated state holders.
private fun setStringState7(state: MutableState<String>, v: String) { state.value = v }
/**
 * Writing a new UUID replaces the value that the holder reads back.
 */
private fun setUuidState10(state: MutableState<UUID>, v: UUID) { state.value = v }
/**
 * Passing null clears the selected type entity.
 */
private fun setEntityState13(state: MutableState<CustomRecordTypeEntity?>, v: CustomRecordTypeEntity?) { state.value = v }
private fun setStringState19(state: MutableState<String?>, v: String?) { state.value = v }
/**
 * Setters marked internal can be called from anywhere in this module, while the private ones can
 * only be called from this file.
 */
internal fun setStringState22(state: MutableState<String?>, v: String?) { state.value = v }
/**
 * Writing through longValue keeps the Long as a primitive and does not box it as value would.
 */
private fun setLongState31(state: MutableLongState, v: Long) { state.longValue = v }
private fun setLongState34(state: MutableLongState, v: Long) { state.longValue = v }
/**
 * A null snapshot means no leave snapshot is stored.
 */
private fun setSnapshotState40(state: MutableState<FormLeaveSnapshot?>, v: FormLeaveSnapshot?) { state.value = v }
/**
 * The callback is only stored here and is never invoked. Null means no callback is set.
 */
private fun setCallbackState43(state: MutableState<(() -> Unit)?>, v: (() -> Unit)?) { state.value = v }
private fun setStringState61(state: MutableState<String>, v: String) { state.value = v }
private fun setLongState64(state: MutableLongState, v: Long) { state.longValue = v }
internal fun setStringState67(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setStringState70(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setStringState73(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setStringState76(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setStringState79(state: MutableState<String?>, v: String?) { state.value = v }
private fun setStringState82(state: MutableState<String>, v: String) { state.value = v }
private fun setStringState85(state: MutableState<String?>, v: String?) { state.value = v }
private fun setStringState88(state: MutableState<String>, v: String) { state.value = v }
private fun setStringState91(state: MutableState<String?>, v: String?) { state.value = v }
/**
 * Writing through intValue stores the Int without boxing it.
 */
private fun setIntState94(state: MutableIntState, v: Int) { state.intValue = v }
private fun setLongState97(state: MutableLongState, v: Long) { state.longValue = v }
private fun setLongState100(state: MutableLongState, v: Long) { state.longValue = v }
/**
 * Calling this during composition subscribes the caller to the timer holder. It returns null
 * whenever no CustomTimerState is held.
 */
internal fun getTimerState110(state: State<CustomTimerState?>): CustomTimerState? = state.value
/**
 * Like the other Long setters, this one writes through longValue.
 */
private fun setLongState113(state: MutableLongState, v: Long) { state.longValue = v }
