/*
 * Pure helpers that read a destination's route string and arguments. They decide whether the
 * screen is a record form, which record type it shows, and whether it already matches a pending
 * target. recordTypeOf is the single type parser behind alreadyOnNewRecordForm and
 * isRecordFormOfType. requireRecordType checks keys against TraceTypes.declared, and
 * authDestinationAfterSignIn picks where sign-in leads.
 */
package com.cyvador.bubbook.ui.navigation

import com.cyvador.bubbook.data.traces.TraceTypes

/**
 * 判定当前是否处于记录(RECORD)目的地：路由等于 RECORD 模板，或以 "record/" 起头。
 */
fun isRecordDestination(destinationRoute: String?): Boolean =
    destinationRoute == Routes.RECORD || destinationRoute?.startsWith("record/") == true

/**
 * 从当前记录目的地的路由串里取出记录类型（即 RECORD 模板里的 `{type}` 段）。
 * [typeArg] 为已解析出的 route 参数（若有）；兜底从路由串字面里切。
 */
fun recordTypeOf(destinationRoute: String?, typeArg: String?): String? {
    // A parsed type argument takes priority over the route text. An empty string counts as absent
    // and falls through to string parsing.
    if (!typeArg.isNullOrEmpty()) return typeArg
    val route = destinationRoute ?: return null
    // removePrefix returns the same string when the prefix is missing, and the identity comparison
    // below relies on that.
    val rest = route.removePrefix("record/")
    if (rest == route) return null // 路由串不以 "record/" 起头
    // Cuts at the first query or path separator. "record/feed?traceId=7" and "record/feed/x" both
    // give "feed". The raw RECORD template with no typeArg would give "{type}".
    val candidate = rest.substringBefore('?').substringBefore('/')
    // "record/" or "record/?x" leaves an empty candidate, which is reported as null rather than
    // "".
    return candidate.takeIf { it.isNotEmpty() }
}

/**
 * 判断当前页是否已经是待跳去的记录表单。
 *
 * 规则（叠加）：
 * - 必须在记录目的地上，且其记录类型 == [pendingType]；
 * - [pendingBabyId] 给出时要求 [currentBabyId] 相等；
 * - [pendingTraceId] 为 null 时 [traceIdArg] 须为空（null/空串），即新建表单；
 *   否则要求 [traceIdArg] 与 [pendingTraceId] 相等。
 */
fun alreadyOnNewRecordForm(
    destinationRoute: String?,
    typeArg: String?,
    traceIdArg: String?,
    pendingType: String,
    pendingTraceId: String? = null,
    currentBabyId: String? = null,
    pendingBabyId: String? = null,
): Boolean {
    if (!isRecordDestination(destinationRoute)) return false
    // A null parsed type never equals the non-null pendingType, so an unparseable route returns
    // false here.
    if (recordTypeOf(destinationRoute, typeArg) != pendingType) return false
    // When pendingBabyId is null, the baby is not compared. When it is given, a null currentBabyId
    // fails.
    if (pendingBabyId != null && currentBabyId != pendingBabyId) return false
    // Example: pending null with traceIdArg "" gives true, because it is a new form. Pending "t1"
    // with "t1" gives true, and with null gives false.
    return if (pendingTraceId == null) traceIdArg.isNullOrEmpty() else traceIdArg == pendingTraceId
}

/**
 * 判断当前目的地是否为 [expectedType] 类型的记录表单。
 *
 * 与 [alreadyOnNewRecordForm] 共用 [recordTypeOf] 的类型解析，但**不**附加「必须新建」条件：
 * 新建与编辑表单都算。
 */
fun isRecordFormOfType(destinationRoute: String?, typeArg: String?, expectedType: String): Boolean =
    isRecordDestination(destinationRoute) && recordTypeOf(destinationRoute, typeArg) == expectedType

/**
 * 校验记录类型键：键没在 [TraceTypes.declared] 登记就 fail-fast，杜绝向 RECORD 塞未注册 type。
 */
fun requireRecordType(key: String): String {
    // check throws IllegalStateException, with the key in its message. Returning the key lets a
    // caller validate inline, as in record(requireRecordType(k)).
    check(key in TraceTypes.declared) { "未知记录类型: $key" }
    return key
}

/**
 * Auth destination after sign-in: the join screen when the auth route asked
 * for it (`next=join`) or a join code is pending; otherwise null.
 */
fun authDestinationAfterSignIn(nextArg: String?, hasPendingJoinCode: Boolean): String? =
    if (nextArg == Routes.AUTH_NEXT_JOIN || hasPendingJoinCode) Routes.JOIN_BABY else null
