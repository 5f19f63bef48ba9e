/*
 * Holds the navigation route templates alongside builder functions that produce concrete URIs for
 * them. Each builder writes the same path and query names as its template and omits query
 * parameters that are null, empty or false. The result is an optional-argument URI that the
 * template can still match. AppNav's parsers rely on the "record/" prefix and on the type segment
 * that record() writes.
 */
package com.cyvador.bubbook.ui.navigation

/**
 * 导航路由模板及配套的 URI builder，保证写出来的 URI 与模板一致。
 */
object Routes {
    const val HOME = "home"

    // 记录表单：type 为记录类型；其余为可选查询参数——traceId 编辑已有记录；babyId 指定宝宝；
    // customTypeId 自定义记录类型；bottlePrefill / bottleMl 奶瓶预填；stockShort 库存不足态。
    const val RECORD =
        "record/{type}?traceId={traceId}&babyId={babyId}&customTypeId={customTypeId}" +
            "&bottlePrefill={bottlePrefill}&bottleMl={bottleMl}&stockShort={stockShort}"

    /** 记录类型编辑器：新建（typeId 缺省）/ 编辑（带 typeId）。 */
    const val CUSTOM_TYPES = "custom-types"
    /**
     * Matched by customTypeEdit(), which leaves out the query entirely for a new type.
     */
    const val CUSTOM_TYPE_EDIT = "custom-type-edit?typeId={typeId}"
    const val RECORD_TYPES = "record-types"

    const val STATS = "stats"
    const val CHECKLIST = "checklist"
    const val SETTINGS = "settings"
    const val FONT_PICKER = "font-picker"
    const val MEMBERSHIP = "membership"
    const val OVERLAY_SETTINGS = "overlay-settings"
    const val REMINDERS = "reminders"
    const val POCKET = "pocket"
    const val TRASH = "trash"

    // 展示包
    const val PACKS = "packs"
    const val BABIES = "babies"
    /**
     * babyEdit(null) produces the "new" segment.
     */
    const val BABY_EDIT = "baby-edit/{babyId}" // 建档/编辑宝宝；"new" = 新建
    const val BABY_MEMBERS = "baby-members/{babyId}"
    const val JOIN_BABY = "join-baby"
    /**
     * Value of the next parameter. authDestinationAfterSignIn compares against it to choose
     * JOIN_BABY.
     */
    const val AUTH_NEXT_JOIN = "join"
    const val AUTH_MODE_LOGIN = "login"
    const val AUTH_MODE_REGISTER = "register"
    const val AUTH = "auth"
    const val ABOUT = "about"
    /**
     * Filled by legal(), which inserts the doc string verbatim.
     */
    const val LEGAL = "legal/{doc}"
    const val PACK = "pack/{packId}"

    const val DIARIES = "diaries"
    const val FIRSTS = "firsts"

    // 疫苗接种档案
    const val VACCINE_PLAN = "vaccine-plan"
    const val VACCINE_ADD = "vaccine-add"
    const val VACCINE_MARK = "vaccine-mark/{entryId}?traceId={traceId}"
    const val VACCINE_MARK_FROM_TRACE = "from-trace"

    // 备货库存
    const val INVENTORY = "inventory"
    const val INVENTORY_ITEM = "inventory-item?itemId={itemId}&usedIn={usedIn}"
    const val INVENTORY_LOT = "inventory-lot?lotId={lotId}"
    const val FOOD_LIBRARY = "food-library"

    const val PIYO_IMPORT = "piyo-import"

    const val DELETE_ACCOUNT = "delete-account"

    /**
     * Plain key strings, not route templates. No builder in this object uses them.
     */
    const val KEY_UNDO_DELETE_ID = "undo_delete_id"
    const val KEY_UNDO_DELETE_AT = "undo_delete_at"
    const val KEY_HOME_SCROLL_DAY = "home_scroll_day"

    /**
     * Parameterised form of AUTH. auth() builds URIs for this template, not for the bare AUTH
     * route.
     */
    const val AUTH_ROUTE = "auth?mode={mode}&next={next}"

    /**
     * auth(true, "join") gives "auth?mode=register&next=join". auth() gives "auth?mode=login" with
     * no next parameter.
     */
    fun auth(register: Boolean = false, next: String = ""): String =
        "auth?mode=${if (register) AUTH_MODE_REGISTER else AUTH_MODE_LOGIN}" +
            if (next.isEmpty()) "" else "&next=$next"
    /**
     * No validation; any string becomes the doc segment.
     */
    fun legal(doc: String): String = "legal/$doc"

    fun record(
        type: String,
        traceId: String? = null,
        babyId: String? = null,
        customTypeId: String? = null,
        bottlePrefill: Boolean = false,
        bottleMl: Int? = null,
        stockShort: Boolean = false,
    ): String {
        // Parameters are appended in template order, and only when they are non-null or true.
        // Values are written as given.
        val q = buildList {
            traceId?.let { add("traceId=$it") }
            babyId?.let { add("babyId=$it") }
            customTypeId?.let { add("customTypeId=$it") }
            // 布尔参数只在开启时写入。
            if (bottlePrefill) add("bottlePrefill=1")
            // bottleMl is independent of bottlePrefill, and 0 is still written as "bottleMl=0".
            bottleMl?.let { add("bottleMl=$it") }
            if (stockShort) add("stockShort=1")
        }
        // record("feed", traceId = "t1", bottlePrefill = true) gives
        // "record/feed?traceId=t1&bottlePrefill=1". record("feed") gives "record/feed", which
        // recordTypeOf parses back to "feed".
        return "record/$type" + if (q.isEmpty()) "" else "?" + q.joinToString("&")
    }

    /** 记录类型编辑器 URI：新建不带 typeId，编辑带。 */
    fun customTypeEdit(typeId: String?): String =
        "custom-type-edit" + (typeId?.let { "?typeId=$it" } ?: "")

    /**
     * Null becomes the "new" sentinel described on BABY_EDIT.
     */
    fun babyEdit(babyId: String?): String = "baby-edit/${babyId ?: "new"}"
    fun babyMembers(babyId: String): String = "baby-members/$babyId"
    fun pack(packId: String): String = "pack/$packId"

    /**
     * Only traceId is optional; entryId is always in the path.
     */
    fun vaccineMark(entryId: String, traceId: String? = null): String =
        "vaccine-mark/$entryId" + (traceId?.let { "?traceId=$it" } ?: "")

    /** 备货库存路由 builder。 */
    fun inventoryLot(lotId: String? = null): String =
        "inventory-lot" + (lotId?.let { "?lotId=$it" } ?: "")

    /**
     * Either parameter can be given alone. inventoryItem(usedIn = "x") gives
     * "inventory-item?usedIn=x".
     */
    fun inventoryItem(itemId: String? = null, usedIn: String? = null): String {
        val q = buildList {
            itemId?.let { add("itemId=$it") }
            usedIn?.let { add("usedIn=$it") }
        }
        // With no arguments the result is "inventory-item", with no trailing "?".
        return "inventory-item" + if (q.isEmpty()) "" else "?" + q.joinToString("&")
    }
}
