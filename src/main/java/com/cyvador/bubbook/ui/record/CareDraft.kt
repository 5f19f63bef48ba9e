/*
 * Holds the record form's care draft, so screen code can read and change food, medicine, tonic,
 * bath, growth, jaundice and "first time" fields through one object. Nearly every property is
 * delegated to a MutableState passed in by the caller, so each write lands in the caller's state,
 * and Compose readers of that state see the change. The editing index, the catalog flag and the
 * used-firsts set are backed by state this instance creates itself. The methods enforce the rules
 * for these edits: food multi-select keeps foodType on its first item, and the jaundice name and
 * value lists are changed together with the active cell index.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cyvador.bubbook.data.traces.FirstPresets
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.JaundiceDraftSite
import com.cyvador.bubbook.data.traces.JaundiceMethods
import com.cyvador.bubbook.data.traces.JaundiceRecordData
import com.cyvador.bubbook.data.traces.JaundiceUnits
import com.cyvador.bubbook.data.traces.TonicItem
import java.time.LocalDate

/**
 * 记录表单的护理草稿：各字段委托给外部传入的 State（编辑中补剂用量下标、名录改动标记、
 * 已用「第一次」除外，由本类自建）。
 */
internal class CareDraft(
    foodTypeState: MutableState<String>,
    medicineNameState: MutableState<String>,
    celsiusState: MutableState<Double>,
    foodCustomNamesState: MutableState<List<String>>,
    medicineCustomNamesState: MutableState<List<String>>,
    tonicItemsState: MutableState<List<TonicItem>>,
    tonicCustomNamesState: MutableState<List<String>>,
    bathCustomNamesState: MutableState<List<String>>,
    bathSelectedTagsState: MutableState<List<String>>,
    bathOrphanTagsState: MutableState<List<String>>,
    addCareKindState: MutableState<String?>,
    editBathTagState: MutableState<String?>,
    editTonicNameState: MutableState<String?>,
    editMedicineNameState: MutableState<String?>,
    // 体格：身高/体重/头围及上次体格记录
    heightCmState: MutableState<Double?>,
    weightKgState: MutableState<Double?>,
    headCmState: MutableState<Double?>,
    lastGrowthDataState: MutableState<GrowthRecordData?>,
    lastGrowthDateState: MutableState<LocalDate?>,
    medicineUnitState: MutableState<String>,
    medicineUnitsState: MutableState<Map<String, String>>,
    medicineUnitTouchedState: MutableState<Boolean>,
    // 本次用药量及其编辑态
    medicineAmountState: MutableState<Double>,
    editMedicineAmountState: MutableState<Boolean>,
    // 不在当前药品清单中的药名，及记录时的单位
    medicineOrphanNameState: MutableState<String>,
    medicineRecordUnitState: MutableState<String>,
    // 各补剂条目的单位
    tonicUnitsState: MutableState<Map<String, String>>,
    // 上次选择是否已预填过
    lastChoiceAppliedState: MutableState<Boolean>,
    // 黄疸测量方式/单位
    jaundiceMethodState: MutableState<String>,
    jaundiceUnitState: MutableState<String>,
    // 黄疸「复填上次」是否已做过
    jaundicePrefillAppliedState: MutableState<Boolean>,
    // 饮食草稿：多选条目；餐次/接受度/状态
    foodsState: MutableState<List<String>>,
    mealState: MutableState<String>,
    acceptanceState: MutableState<String>,
    comfortState: MutableState<String>,
    // 黄疸草稿：部位名与值两表 + 当前格
    jaundiceNamesState: MutableState<List<String>>,
    jaundiceValuesState: MutableState<List<String>>,
    jaundiceActiveState: MutableIntState,
    // 「第一次」草稿：预置键或自定义文本/开关
    firstPresetState: MutableState<String>,
    firstCustomState: MutableState<Boolean>,
    firstCustomTextState: MutableState<String>
) {
    // Reading or assigning these properties goes straight to the passed-in states, so the draft
    // keeps no copy and cannot fall out of sync with the caller.
    var foodType: String by foodTypeState
    var medicineName: String by medicineNameState
    var celsius: Double by celsiusState
    var foodCustomNames: List<String> by foodCustomNamesState
    var medicineCustomNames: List<String> by medicineCustomNamesState
    var tonicItems: List<TonicItem> by tonicItemsState
    var tonicCustomNames: List<String> by tonicCustomNamesState
    var bathCustomNames: List<String> by bathCustomNamesState
    var bathSelectedTags: List<String> by bathSelectedTagsState
    var bathOrphanTags: List<String> by bathOrphanTagsState
    var addCareKind: String? by addCareKindState
    var editBathTag: String? by editBathTagState
    var editTonicName: String? by editTonicNameState
    var editMedicineName: String? by editMedicineNameState
    var heightCm: Double? by heightCmState
    var weightKg: Double? by weightKgState
    var headCm: Double? by headCmState
    var lastGrowthData: GrowthRecordData? by lastGrowthDataState
    var lastGrowthDate: LocalDate? by lastGrowthDateState
    var medicineUnit: String by medicineUnitState
    var medicineUnits: Map<String, String> by medicineUnitsState
    var medicineUnitTouched: Boolean by medicineUnitTouchedState
    var medicineAmount: Double by medicineAmountState
    var editMedicineAmount: Boolean by editMedicineAmountState
    var medicineOrphanName: String by medicineOrphanNameState
    var medicineRecordUnit: String by medicineRecordUnitState
    var tonicUnits: Map<String, String> by tonicUnitsState
    var lastChoiceApplied: Boolean by lastChoiceAppliedState
    var jaundiceMethod: String by jaundiceMethodState
    var jaundiceUnit: String by jaundiceUnitState
    var jaundicePrefillApplied: Boolean by jaundicePrefillAppliedState

    /** 正在编辑用量的补剂条目下标；null=无。 */
    var editTonicAmountIndex: Int? by mutableStateOf(null)

    // Starts false for every new instance and does not come from the caller, so it is not shared
    // with any outside state.
    var catalogTouched: Boolean by mutableStateOf(false)
    var foods: List<String> by foodsState
    var meal: String by mealState
    var acceptance: String by acceptanceState
    var comfort: String by comfortState

    // Names and values are parallel lists matched by index, and the add and load methods always
    // grow them together. jaundiceDrafts pairs them with zip, so extra entries on the longer list
    // would be dropped.
    var jaundiceNames: List<String> by jaundiceNamesState
    var jaundiceValues: List<String> by jaundiceValuesState
    var jaundiceActive: Int by jaundiceActiveState
    var firstPreset: String by firstPresetState
    var firstCustom: Boolean by firstCustomState
    var firstCustomText: String by firstCustomTextState
    // Starts empty for every new instance, and no method here reads or changes it.
    var usedFirsts by mutableStateOf<Set<String>>(emptySet())

    /**
     * 饮食条目多选开关：已选则移除，否则追加；foodType 同步为首项。
     */
    fun toggleFood(name: String) {
        // Trimming first means " egg " and "egg" count as the same entry. A blank name fails the
        // check and throws IllegalStateException.
        val t = name.trim()
        check(t.isNotEmpty()) { "辅食种类为空" }
        // Example: with foods ["rice","egg"], toggling "rice" gives ["egg"] and foodType becomes
        // "egg". Toggling "rice" again gives ["egg","rice"], and foodType stays "egg".
        foods = if (foods.contains(t)) foods.filterNot { it == t } else foods + t
        foodType = foods.firstOrNull() ?: ""
    }

    /** 追加条目（已有则不变）；foodType 同步为首项。 */
    fun addFood(name: String) {
        val t = name.trim()
        check(t.isNotEmpty()) { "辅食种类为空" }
        if (!foods.contains(t)) foods = foods + t
        // Removing the last item leaves foodType as "".
        foodType = foods.firstOrNull() ?: ""
    }

    /** 载入条目：覆盖多选并同步 foodType。 */
    fun loadFoods(names: List<String>) {
        // Unlike addFood, the names are not trimmed or deduplicated, and blank names are accepted.
        foods = names
        foodType = names.firstOrNull() ?: ""
    }

    /** 换方式；尚未填任何值时，单位改为该方式的建议单位。 */
    fun chooseJaundiceMethod(method: String) {
        jaundiceMethod = method
        // For an empty value list, all() is true, so the unit still follows the method. Once any
        // value is typed, the user's unit is kept.
        if (jaundiceValues.all { it.isBlank() }) jaundiceUnit = JaundiceMethods.suggestedUnit(method)
    }

    /** 当前填写行 → 结算草稿；值空串=未填。 */
    fun jaundiceDrafts(): List<JaundiceDraftSite> =
        jaundiceNames.zip(jaundiceValues).map { (n, v) -> JaundiceDraftSite(n, v.toDoubleOrNull()) }

    /** 按下标置值；null=清空。 */
    fun setJaundiceValue(index: Int, value: Double?) {
        // The list is copied, changed and assigned again, so the state's value is replaced rather
        // than changed in place, and observers are notified.
        check(index in jaundiceValues.indices) { "黄疸部位下标超出: $index" }
        jaundiceValues = jaundiceValues.toMutableList().also {
            // The decimal count comes from the current unit at the time of the call. Values
            // already stored are not reformatted if the unit changes later.
            it[index] = if (value == null) "" else formatDecimal(value, JaundiceUnits.decimals(jaundiceUnit))
        }
    }

    /** 切换单位；已填值不变。 */
    fun chooseJaundiceUnit(unit: String) {
        // The range lookup runs before the assignment, so if it fails, jaundiceUnit keeps its old
        // value.
        JaundiceUnits.range(unit) // 键须在名录内
        jaundiceUnit = unit
    }

    /** 加一个空部位并设为当前格。 */
    fun addJaundiceSite() {
        jaundiceNames = jaundiceNames + ""
        jaundiceValues = jaundiceValues + ""
        // The new blank site becomes the active cell. Example: with 2 sites, the new one is index
        // 2.
        jaundiceActive = jaundiceNames.lastIndex
    }

    /** 删除指定格，并相应调整当前格下标。 */
    fun removeJaundiceSite(index: Int) {
        val (names, values) = jaundiceSiteRemoved(jaundiceNames, jaundiceValues, index)
        // The new index is computed from the old active index, before any list is replaced.
        // Example: active 3, remove 1 gives 2. Active 1, remove 1 gives 0. Active 0, remove 0
        // stays 0.
        val newActive = when {
            jaundiceActive > index -> jaundiceActive - 1
            jaundiceActive == index -> (index - 1).coerceAtLeast(0)
            else -> jaundiceActive
        }
        jaundiceNames = names
        jaundiceValues = values
        jaundiceActive = newActive
    }

    /** 改指定格的部位名。 */
    fun setJaundiceSiteName(index: Int, name: String) {
        check(index in jaundiceNames.indices) { "黄疸部位下标超出: $index" }
        jaundiceNames = jaundiceNames.toMutableList().also { it[index] = name }
    }

    /** 复填上次：额头/胸口两格居首（没记到=空），其余部位随后；方式/单位取记录；当前格=首个有值格。 */
    fun loadJaundice(data: JaundiceRecordData) {
        jaundiceMethod = data.method
        jaundiceUnit = data.unit
        // If a site name appears twice, the last value wins for the forehead and chest cells. The
        // loop below still appends every other name, duplicates included.
        val byName = data.sites.associate { it.name to it.value }
        val names = mutableListOf("额头", "胸口")
        val values = mutableListOf(
            byName["额头"]?.let { formatDecimal(it, JaundiceUnits.decimals(data.unit)) } ?: "",
            byName["胸口"]?.let { formatDecimal(it, JaundiceUnits.decimals(data.unit)) } ?: ""
        )
        // Example: sites [胸口 5.0, 手臂 8.0] give names [额头, 胸口, 手臂] and values ["", formatted 5.0,
        // formatted 8.0].
        data.sites.forEach { site ->
            if (site.name != "额头" && site.name != "胸口") {
                names.add(site.name)
                values.add(formatDecimal(site.value, JaundiceUnits.decimals(data.unit)))
            }
        }
        jaundiceNames = names
        jaundiceValues = values
        // In that example the active cell is 1. If every value is empty, indexOfFirst returns -1,
        // which is raised to 0.
        jaundiceActive = values.indexOfFirst { it.isNotEmpty() }.coerceAtLeast(0)
    }

    /** 按键选预置首次事件；未知键报错。 */
    fun selectFirstPreset(key: String) {
        // A key not in FirstPresets.KEYS throws, and the draft is left unchanged.
        check(key in FirstPresets.KEYS) { "未知第一次: $key" }
        firstPreset = key
        firstCustom = false
        // Choosing a preset clears custom mode and its text, so firstEvent returns the preset key.
        firstCustomText = ""
    }

    /** 选自定义首次事件。 */
    fun selectFirstCustom() {
        // The custom text is kept, so switching back to custom mode restores what was typed
        // before.
        firstCustom = true
        firstPreset = ""
    }

    /** 待写入的首次事件：自定义取文本，否则取预置键，皆去首尾空白。 */
    fun firstEvent(): String = (if (firstCustom) firstCustomText else firstPreset).trim()
}

/** Both parallel jaundice lists without the site at [index]. */
private fun jaundiceSiteRemoved(names: List<String>, values: List<String>, index: Int): Pair<List<String>, List<String>> =
    names.filterIndexed { i, _ -> i != index } to values.filterIndexed { i, _ -> i != index }
