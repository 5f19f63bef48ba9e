/*
 * Converts between local Room entities and cloud sync DTOs, and also builds and checks cloud
 * object keys, plans avatar pushes and compares push receipts. Each xToCloud turns UUIDs into
 * strings and epoch-ms into ISO text through millisToIso. Each xFromCloud reverses this through
 * isoToMillis and UUID.fromString and sets localOnly to false, so a malformed id or timestamp
 * throws instead of producing a row. Object keys embed a lowercase SHA-256 hex digest of the
 * bytes, and the looksLike checks later match keys against fixed regex shapes. Receipt checks
 * canonicalize createdAt, blank updatedAt and zero version, then compare what remains.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.care.CareNameEntity
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.checklist.ChecklistKinds
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.custom.decodeTagOptions
import com.cyvador.bubbook.data.custom.encodeTagOptions
import com.cyvador.bubbook.data.food.FoodMarkEntity
import com.cyvador.bubbook.data.food.decodeFoodReactions
import com.cyvador.bubbook.data.food.encodeFoodReactions
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.data.pack.PackSectionEntity
import com.cyvador.bubbook.data.reminders.ReminderRuleEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanIds
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Room 实体与云端 DTO 的纯函数互转——无副作用。
 *
 * 时间约定：本地一律 epoch-ms；跨线缆边界用 ISO-8601 UTC，集中在此转换。
 * - 本地 `traces` 的 `recordData` 是 JSON 字符串列（见 [TraceEntity]）；DTO 字段是 JSON 对象，
 *   因此这里做字符串↔JSON 的解析/序列化。
 * - 本地 `traces.time` 是 epoch-ms，直接透传。
 */
/** JSON used to read and write the JSON text columns (recordData and the like). */
internal val syncJson: Json = Json

object SyncMappers {

    /** 合并时沿用本地的默认宝宝标记；无本地记录则为 false。 */
    fun localIsDefaultOnMerge(local: BabyEntity?): Boolean = local?.isDefault ?: false

    /**
     * Instant.toString prints UTC ISO-8601 and drops an all-zero fraction. For example, 0 ms
     * prints with no fraction digits, while 1500 ms ends in :01.500Z. The number of fraction
     * digits therefore varies with the value, which is why receipt checks canonicalize timestamps
     * instead of comparing raw strings.
     */
    fun millisToIso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    /**
     * Instant.parse throws DateTimeParseException on text it cannot read, so one bad timestamp
     * aborts the mapping of its record. toEpochMilli drops sub-millisecond digits, so .1234567
     * seconds becomes 123 ms. It throws ArithmeticException if the instant lies outside the Long
     * millisecond range.
     */
    fun isoToMillis(iso: String): Long = Instant.parse(iso).toEpochMilli()

    /**
     * The avatar path never comes from the DTO: the caller supplies the local file path. isDefault
     * is also passed in, and localIsDefaultOnMerge gives the value that keeps the existing local
     * flag. localPrimaryStorage is forced to false. fridgeTtlDays and vaccinePlan go through
     * MilkExpiry.requireFridgeTtlDays and VaccinePlanIds.require before being stored.
     */
    fun babyFromCloud(remote: CloudBabyDto, localAvatarPath: String = "", isDefault: Boolean = false): BabyEntity = BabyEntity(
        id = UUID.fromString(remote.id),
        ownerUserId = remote.ownerId,
        nickName = remote.nickName,
        birthday = remote.birthday,
        gender = remote.gender,
        avatarPath = localAvatarPath,
        themeColor = remote.themeColor,
        dueDate = remote.dueDate,
        prematureCorrection = remote.prematureCorrection,
        isDefault = isDefault,
        shareCode = remote.shareCode,
        deleted = remote.deleted,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
        fridgeTtlDays = MilkExpiry.requireFridgeTtlDays(remote.fridgeTtlDays),
        vaccinePlan = VaccinePlanIds.require(remote.vaccinePlan),
        title = remote.title,
    )

    /**
     * Only babyId is parsed as a UUID; userId, role and relation stay as the DTO's values, and
     * createdAt is the only timestamp converted.
     */
    fun memberFromCloud(remote: CloudMemberDto): BabyMemberEntity = BabyMemberEntity(
        babyId = UUID.fromString(remote.babyId),
        userId = remote.userId,
        role = remote.role,
        createdAt = isoToMillis(remote.createdAt),
        relation = remote.relation,
    )

    /**
     * Fails before building anything: the TracePurge check runs first, then recordData is parsed,
     * and only then is the DTO assembled. The caller passes the cloud photo path, so the entity's
     * own photoPath is never sent.
     */
    fun traceToCloud(local: TraceEntity, cloudPhotoPath: String): CloudTraceDto {
        TracePurge.requireLegalLocal(local.deleted, local.trashedAt)
        // 损坏的 recordData 抛出带记录 id 的异常，绝不静默。
        val recordDataElement = try {
            // recordData is a string column but the DTO field is a JsonElement, so the text must
            // be parsed here. Whatever syncJson rejects is caught just below.
            syncJson.parseToJsonElement(local.recordData)
        } catch (e: Exception) {
            // Any parse exception is rethrown through error() as an IllegalStateException that
            // carries the record id and the parser message.
            error("记录 ${local.id} 的 recordData 不是合法 JSON: ${e.message}")
        }
        return CloudTraceDto(
            id = local.id.toString(),
            babyId = local.babyId.toString(),
            type = local.type,
            time = local.time,
            recordData = recordDataElement,
            note = local.note,
            photoPath = cloudPhotoPath,
            deleted = local.deleted,
            trashedAt = local.trashedAt?.let { millisToIso(it) },
            recordedByUserId = local.recordedByUserId,
            recordedByLabel = local.recordedByLabel,
            createdAt = millisToIso(local.createdAt),
            updatedAt = millisToIso(local.updatedAt),
        )
    }

    /**
     * Reverses traceToCloud in three steps: the JSON value goes back to text, the
     * deleted/trashedAt pair is normalized through TracePurge, and the caller's local photo path
     * replaces the cloud one.
     */
    fun traceFromCloud(remote: CloudTraceDto, localPhotoPath: String): TraceEntity {
        // A JsonPrimitive yields its content without quotes. A string primitive that holds JSON
        // text is therefore stored as that text; any other string keeps its quotes, so the stored
        // text stays JSON. JsonNull becomes the text null. Objects and
        // arrays are re-encoded with syncJson, so the stored text is syncJson's encoding, not the
        // wire bytes.
        val recordDataString = when (val data = remote.recordData) {
            // recordData 是不透明 JSON：保原文，不按 type 分支。
            is JsonPrimitive ->
                if (data.isString && runCatching { syncJson.parseToJsonElement(data.content) }.isFailure) {
                    syncJson.encodeToString(JsonElement.serializer(), data)
                } else {
                    data.content
                }
            else -> syncJson.encodeToString(JsonElement.serializer(), data)
        }
        // The pair returned by normalizeRemote replaces both raw fields, so remote.deleted and
        // remote.trashedAt are never copied directly into the entity.
        val (remoteDeleted, remoteTrashedAt) =
            TracePurge.normalizeRemote(remote.deleted, remote.trashedAt)
        return TraceEntity(
            id = UUID.fromString(remote.id),
            babyId = UUID.fromString(remote.babyId),
            type = remote.type,
            recordData = recordDataString,
            time = remote.time,
            note = remote.note,
            photoPath = localPhotoPath,
            deleted = remoteDeleted,
            trashedAt = remoteTrashedAt,
            recordedByUserId = remote.recordedByUserId,
            recordedByLabel = remote.recordedByLabel,
            createdAt = isoToMillis(remote.createdAt),
            updatedAt = isoToMillis(remote.updatedAt),
            dirty = false,
        )
    }

    /** 云端照片对象的固定路径 = `{baby_id}/{trace_id}`。 */
    fun cloudPhotoObjectKey(babyId: UUID, traceId: UUID): String = "$babyId/$traceId"

    /**
     * 云端照片对象的**内容寻址**路径 = `{baby_id}/{trace_id}-{sha256(本地明文)}.jpg`。
     *
     * 路径本身编码了内容字节：每份内容有自己的对象，不再原地覆写同一路径。
     */
    fun cloudPhotoObjectKey(babyId: UUID, traceId: UUID, bytes: ByteArray): String =
        "$babyId/$traceId-${contentDigest(bytes)}.jpg"

    /**
     * traceId is optional: null stays null on the wire, and any other value is the UUID's
     * lowercase text.
     */
    fun vaccinePlanToCloud(local: VaccinePlanEntity): CloudVaccinePlanDto = CloudVaccinePlanDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        templateKey = local.templateKey,
        vaccineName = local.vaccineName,
        doseNumber = local.doseNumber,
        totalDoses = local.totalDoses,
        recommendedAgeMonths = local.recommendedAgeMonths,
        recommendedDate = local.recommendedDate,
        included = local.included,
        completed = local.completed,
        actualDate = local.actualDate,
        traceId = local.traceId?.toString(),
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    /**
     * A blank traceId is filtered out before UUID.fromString, so an empty cloud value yields no
     * link instead of an exception. A non-blank malformed value still throws.
     */
    fun vaccinePlanFromCloud(remote: CloudVaccinePlanDto): VaccinePlanEntity = VaccinePlanEntity(
        id = UUID.fromString(remote.id),
        babyId = UUID.fromString(remote.babyId),
        templateKey = remote.templateKey,
        vaccineName = remote.vaccineName,
        doseNumber = remote.doseNumber,
        totalDoses = remote.totalDoses,
        recommendedAgeMonths = remote.recommendedAgeMonths,
        recommendedDate = remote.recommendedDate,
        included = remote.included,
        completed = remote.completed,
        actualDate = remote.actualDate,
        traceId = remote.traceId?.takeUnless { it.isBlank() }?.let(UUID::fromString),
        deleted = remote.deleted,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
        dirty = false,
    )

    /**
     * storedAt and expiresAt are epoch-ms locally and ISO text on the wire, the same as createdAt
     * and updatedAt. Amounts, location, status and thawed are copied unchanged.
     */
    fun milkLotToCloud(local: MilkInventoryLotEntity): CloudMilkLotDto = CloudMilkLotDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        amountMl = local.amountMl,
        remainingMl = local.remainingMl,
        location = local.location,
        status = local.status,
        storedAt = millisToIso(local.storedAt),
        expiresAt = millisToIso(local.expiresAt),
        thawed = local.thawed,
        note = local.note,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    /**
     * Every ISO field goes through isoToMillis, so an unparsable storedAt or expiresAt throws and
     * the lot is not built.
     */
    fun milkLotFromCloud(remote: CloudMilkLotDto): MilkInventoryLotEntity = MilkInventoryLotEntity(
        id = UUID.fromString(remote.id),
        babyId = UUID.fromString(remote.babyId),
        amountMl = remote.amountMl,
        remainingMl = remote.remainingMl,
        location = remote.location,
        status = remote.status,
        storedAt = isoToMillis(remote.storedAt),
        expiresAt = isoToMillis(remote.expiresAt),
        thawed = remote.thawed,
        note = remote.note,
        deleted = remote.deleted,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
        dirty = false,
    )

    /**
     * Supply items are keyed by ownerUserId rather than by a baby, so no babyId is converted.
     * size, unopenedExpiry, openedOn and openShelfDays pass through as they are.
     */
    fun householdSupplyToCloud(local: HouseholdSupplyItemEntity): CloudHouseholdSupplyDto = CloudHouseholdSupplyDto(
        id = local.id.toString(),
        ownerUserId = local.ownerUserId,
        name = local.name,
        usedIn = local.usedIn,
        unit = local.unit,
        remainingQty = local.remainingQty,
        gramsPerScoop = local.gramsPerScoop,
        mlPerScoop = local.mlPerScoop,
        note = local.note,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
        size = local.size,
        unopenedExpiry = local.unopenedExpiry,
        openedOn = local.openedOn,
        openShelfDays = local.openShelfDays,
    )

    /**
     * Mirror of householdSupplyToCloud. Quantity fields are copied exactly here and are compared
     * with a tolerance only in supplyPushReceiptMatches.
     */
    fun householdSupplyFromCloud(remote: CloudHouseholdSupplyDto): HouseholdSupplyItemEntity = HouseholdSupplyItemEntity(
        id = UUID.fromString(remote.id),
        ownerUserId = remote.ownerUserId,
        name = remote.name,
        usedIn = remote.usedIn,
        unit = remote.unit,
        remainingQty = remote.remainingQty,
        gramsPerScoop = remote.gramsPerScoop,
        mlPerScoop = remote.mlPerScoop,
        note = remote.note,
        deleted = remote.deleted,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
        size = remote.size,
        unopenedExpiry = remote.unopenedExpiry,
        openedOn = remote.openedOn,
        openShelfDays = remote.openShelfDays,
        dirty = false,
    )

    /**
     * A plain field copy; only the id, babyId and the two timestamps change representation.
     */
    fun reminderRuleToCloud(local: ReminderRuleEntity): CloudReminderRuleDto = CloudReminderRuleDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        type = local.type,
        intervalHours = local.intervalHours,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    /**
     * Like every FromCloud mapper, sets localOnly to false because the row came from the cloud.
     */
    fun reminderRuleFromCloud(remote: CloudReminderRuleDto): ReminderRuleEntity = ReminderRuleEntity(
        id = UUID.fromString(remote.id),
        babyId = UUID.fromString(remote.babyId),
        type = remote.type,
        intervalHours = remote.intervalHours,
        deleted = remote.deleted,
        dirty = false,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
    )

    /**
     * lastCompletedAt is nullable and converted only when present, so null stays null on the wire.
     */
    fun checklistItemToCloud(local: ChecklistItemEntity): CloudChecklistItemDto = CloudChecklistItemDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        title = local.title,
        note = local.note,
        scheduleKind = local.scheduleKind,
        dailyMinutes = local.dailyMinutes,
        intervalHours = local.intervalHours,
        scheduleDay = local.scheduleDay,
        startDate = local.startDate,
        lastCompletedAt = local.lastCompletedAt?.let { millisToIso(it) },
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    /** 远端待办日程字段的校验：返回问题描述，合法时为 null。 */
    fun checklistScheduleProblem(remote: CloudChecklistItemDto): String? =
        ChecklistKinds.scheduleProblem(
            remote.scheduleKind, remote.dailyMinutes, remote.intervalHours,
            remote.scheduleDay, remote.startDate,
        )

    /**
     * Returns null instead of throwing when ChecklistKinds.scheduleProblem reports a problem, so
     * callers must handle and skip such rows. Other bad fields, such as an id or timestamp, still
     * throw from the constructor call below.
     */
    fun checklistItemFromCloud(remote: CloudChecklistItemDto): ChecklistItemEntity? {
        // 日程字段不合法的远端记录不可信，不转成可落库的实体。
        if (checklistScheduleProblem(remote) != null) return null
        return ChecklistItemEntity(
            id = UUID.fromString(remote.id),
            babyId = UUID.fromString(remote.babyId),
            title = remote.title,
            scheduleKind = remote.scheduleKind,
            dailyMinutes = remote.dailyMinutes,
            intervalHours = remote.intervalHours,
            lastCompletedAt = remote.lastCompletedAt?.let(::isoToMillis),
            deleted = remote.deleted,
            dirty = false,
            createdAt = isoToMillis(remote.createdAt),
            updatedAt = isoToMillis(remote.updatedAt),
            note = remote.note,
            scheduleDay = remote.scheduleDay,
            startDate = remote.startDate,
        )
    }

    /**
     * sortOrder, presetKey and icon are copied unchanged, so ordering and preset identity survive
     * a round trip exactly.
     */
    fun packToCloud(local: PackEntity): CloudPackDto = CloudPackDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        name = local.name,
        presetKey = local.presetKey,
        sortOrder = local.sortOrder,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
        icon = local.icon,
    )

    fun packFromCloud(remote: CloudPackDto): PackEntity = PackEntity(
        id = UUID.fromString(remote.id),
        babyId = UUID.fromString(remote.babyId),
        name = remote.name,
        presetKey = remote.presetKey,
        sortOrder = remote.sortOrder,
        deleted = remote.deleted,
        dirty = false,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
        icon = remote.icon,
    )

    /**
     * A section carries both packId and babyId, so both are sent as UUID text alongside its own
     * id.
     */
    fun packSectionToCloud(local: PackSectionEntity): CloudPackSectionDto = CloudPackSectionDto(
        id = local.id.toString(),
        packId = local.packId.toString(),
        babyId = local.babyId.toString(),
        name = local.name,
        sortOrder = local.sortOrder,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    fun packSectionFromCloud(remote: CloudPackSectionDto): PackSectionEntity = PackSectionEntity(
        id = UUID.fromString(remote.id),
        packId = UUID.fromString(remote.packId),
        babyId = UUID.fromString(remote.babyId),
        name = remote.name,
        sortOrder = remote.sortOrder,
        deleted = remote.deleted,
        dirty = false,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
    )

    /**
     * sectionId is optional: an item with no section sends null.
     */
    fun packItemToCloud(local: PackItemEntity): CloudPackItemDto = CloudPackItemDto(
        id = local.id.toString(),
        packId = local.packId.toString(),
        babyId = local.babyId.toString(),
        name = local.name,
        checked = local.checked,
        sortOrder = local.sortOrder,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
        sectionId = local.sectionId?.toString(),
    )

    /**
     * A non-null sectionId is parsed directly, without the blank filter used for the vaccine
     * traceId.
     */
    fun packItemFromCloud(remote: CloudPackItemDto): PackItemEntity = PackItemEntity(
        id = UUID.fromString(remote.id),
        packId = UUID.fromString(remote.packId),
        babyId = UUID.fromString(remote.babyId),
        name = remote.name,
        checked = remote.checked,
        sortOrder = remote.sortOrder,
        deleted = remote.deleted,
        dirty = false,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
        sectionId = remote.sectionId?.let(UUID::fromString),
    )

    /**
     * The local tagOptionsJson column is turned into the DTO's tagOptions value with
     * decodeTagOptions. The wire therefore carries the structured options, not the column text.
     */
    fun customRecordTypeToCloud(local: CustomRecordTypeEntity): CloudCustomRecordTypeDto = CloudCustomRecordTypeDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        name = local.name,
        icon = local.icon,
        color = local.color,
        measure = local.measure,
        numberTitle = local.numberTitle,
        numberUnit = local.numberUnit,
        tagTitle = local.tagTitle,
        tagOptions = decodeTagOptions(local.tagOptionsJson),
        hasNote = local.hasNote,
        sortOrder = local.sortOrder,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    /**
     * encodeTagOptions rebuilds the local tagOptionsJson column from the structured DTO value.
     */
    fun customRecordTypeFromCloud(remote: CloudCustomRecordTypeDto): CustomRecordTypeEntity = CustomRecordTypeEntity(
        id = UUID.fromString(remote.id),
        babyId = UUID.fromString(remote.babyId),
        name = remote.name,
        icon = remote.icon,
        color = remote.color,
        measure = remote.measure,
        numberTitle = remote.numberTitle,
        numberUnit = remote.numberUnit,
        tagTitle = remote.tagTitle,
        tagOptionsJson = encodeTagOptions(remote.tagOptions),
        hasNote = remote.hasNote,
        sortOrder = remote.sortOrder,
        deleted = remote.deleted,
        dirty = false,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
    )

    /**
     * reactionsJson is decoded with decodeFoodReactions, so the DTO carries structured reactions.
     */
    fun foodMarkToCloud(local: FoodMarkEntity): CloudFoodMarkDto = CloudFoodMarkDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        name = local.name,
        level = local.level,
        reactions = decodeFoodReactions(local.reactionsJson),
        note = local.note,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    /**
     * kind, unit and sortOrder are copied as is; careNamePushReceiptMatches later relies on these
     * exact values.
     */
    fun careNameToCloud(local: CareNameEntity): CloudCareNameDto = CloudCareNameDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        kind = local.kind,
        name = local.name,
        unit = local.unit,
        sortOrder = local.sortOrder,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    fun careNameFromCloud(remote: CloudCareNameDto): CareNameEntity = CareNameEntity(
        id = UUID.fromString(remote.id),
        babyId = UUID.fromString(remote.babyId),
        kind = remote.kind,
        name = remote.name,
        unit = remote.unit,
        sortOrder = remote.sortOrder,
        deleted = remote.deleted,
        dirty = false,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
    )

    /**
     * encodeFoodReactions turns the DTO reactions back into the local reactionsJson column.
     */
    fun foodMarkFromCloud(remote: CloudFoodMarkDto): FoodMarkEntity = FoodMarkEntity(
        id = UUID.fromString(remote.id),
        babyId = UUID.fromString(remote.babyId),
        name = remote.name,
        level = remote.level,
        reactionsJson = encodeFoodReactions(remote.reactions),
        note = remote.note,
        deleted = remote.deleted,
        dirty = false,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
    )

    /** 安抚录音 → 云端元数据。DTO 不含本地路径字段。 */
    fun sootheRecordingToCloud(local: SootheRecordingEntity): CloudSootheRecordingDto = CloudSootheRecordingDto(
        id = local.id.toString(),
        babyId = local.babyId.toString(),
        name = local.name,
        durationMs = local.durationMs,
        sizeBytes = local.sizeBytes,
        objectKey = local.objectKey,
        deleted = local.deleted,
        createdAt = millisToIso(local.createdAt),
        updatedAt = millisToIso(local.updatedAt),
    )

    /** pull 来的云端元数据 → 本地实体。[localPath] 为本机录音文件路径。 */
    fun sootheRecordingFromCloud(remote: CloudSootheRecordingDto, localPath: String): SootheRecordingEntity = SootheRecordingEntity(
        id = UUID.fromString(remote.id),
        babyId = UUID.fromString(remote.babyId),
        name = remote.name,
        durationMs = remote.durationMs,
        sizeBytes = remote.sizeBytes,
        localPath = localPath,
        objectKey = remote.objectKey,
        deleted = remote.deleted,
        dirty = false,
        createdAt = isoToMillis(remote.createdAt),
        updatedAt = isoToMillis(remote.updatedAt),
    )

    /** 安抚录音云端对象路径 = `{babyId}/{recId}-{SHA-256(本地M4A)}.m4a`，内容寻址同
     *  [cloudPhotoObjectKey]。 */
    fun cloudSootheRecordingObjectKey(babyId: UUID, recordingId: UUID, bytes: ByteArray): String =
        "$babyId/$recordingId-${contentDigest(bytes)}.m4a"

    /** 宝宝头像的固定云端对象路径 = `{babyId}/avatar.jpg`（与录音/照片同在宝宝 prefix 下）。 */
    fun cloudAvatarObjectKey(babyId: UUID): String = "$babyId/avatar.jpg"

    /**
     * Content-addressed avatar key. New bytes give a new key, and the lowercase 64-digit digest
     * makes the result match avatarKeyPattern.
     */
    fun cloudAvatarObjectKey(babyId: UUID, bytes: ByteArray): String =
        "$babyId/avatar-${contentDigest(bytes)}.jpg"

    /**
     * Hex-encodes the SHA-256 digest as two lowercase digits per byte. The mask turns a negative
     * byte such as -1 into 255, printed ff, and padStart turns 10 into 0a. The result is therefore
     * always exactly 64 characters.
     */
    private fun contentDigest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString(separator = "") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }

    /** 头像云端对象路径形状判定——固定 avatar.jpg 与内容寻址都只接受规范 UUID 作用域。 */
    fun looksLikeAvatarObjectKey(path: String): Boolean =
        avatarKeyPattern.matches(path)

    /** photoPath 云端对象路径形状判定：
     *  `{uuid}/{uuid}`（固定路径）或 `{uuid}/{uuid}-<64hex>.jpg`（内容寻址）。
     *  固定正则不接受 `..`、绝对路径、空 segment、反斜杠等遍历形状。 */
    fun looksLikePhotoObjectKey(path: String): Boolean =
        photoKeyPattern.matches(path)

    /**
     * Recording keys are accepted only in the content-addressed shape. Unlike photos, there is no
     * fixed {uuid}/{uuid} form.
     */
    fun looksLikeSootheRecordingObjectKey(path: String): Boolean =
        sootheRecordingKeyPattern.matches(path)

    /**
     * The canonical 8-4-4-4-12 UUID shape in either letter case; UUID.toString output is lowercase
     * and matches it.
     */
    private const val UUID_PART =
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"

    /**
     * Regex.matches requires the whole string, so leading or trailing text fails. The digest part
     * accepts lowercase hex only, as contentDigest writes it.
     */
    private val avatarKeyPattern =
        Regex("$UUID_PART/avatar(?:-[0-9a-f]{64})?\\.jpg")
    /**
     * A bare file name, not a key, in any hex case. localAvatarIsNewSelection uses it to reject
     * avatar cache names that did not match the current bytes.
     */
    private val avatarCacheFileName =
        Regex("avatar-[0-9a-fA-F]{64}\\.jpg")
    /**
     * The digest and the .jpg suffix are optional together. {uuid}/{uuid} alone matches, but
     * {uuid}/{uuid}.jpg without a digest does not.
     */
    private val photoKeyPattern = Regex(
        "$UUID_PART/$UUID_PART(?:-[0-9a-f]{64}\\.jpg)?",
    )
    /**
     * Unlike the photo pattern, the digest and .m4a suffix are mandatory here.
     */
    private val sootheRecordingKeyPattern = Regex(
        "$UUID_PART/$UUID_PART-[0-9a-f]{64}\\.m4a",
    )

    /** 没有新头像文件时的推送路径解析：本地路径是对象路径则沿用；本地路径非空却不是
     *  对象路径则视为无效并抛出；本地为空时保留 [remoteAvatarPath]（为 null 则返回空串）。 */
    fun avatarPushPathWithoutNewFile(localAvatarPath: String, remoteAvatarPath: String?): String =
        if (looksLikeAvatarObjectKey(localAvatarPath)) {
            // A local path already shaped like a cloud avatar key is sent as is.
            localAvatarPath
        } else {
            // Any other non-blank local path throws IllegalStateException.
            // looksLikeAvatarObjectKey rejects the empty string, so a blank path always reaches
            // this branch.
            check(localAvatarPath.isBlank()) { "宝宝头像路径无效" }
            remoteAvatarPath ?: ""
        }

    /** 推送宝宝前的头像决策：
     *  - 没有本地头像文件：回落 [avatarPushPathWithoutNewFile]；本地路径为空且远端有此宝宝时保留远端路径；
     *  - 文件名与字节只有其一：抛出；
     *  - 远端无此宝宝，或本地文件是新选择：按内容寻址路径上传，`Upload(objectKey)`；
     *  - 否则不上传，保留远端路径。 */
    fun planAvatarPush(
        babyId: UUID,
        localAvatarPath: String,
        localFileName: String?,
        localBytes: ByteArray?,
        remoteBabyExists: Boolean,
        remoteAvatarPath: String,
    ): AvatarPush {
        // With no local file, a path is kept. The remote path is offered only when the local path
        // is blank and the cloud has the baby. For example, a blank local path with remote path p
        // gives Keep(p), and a blank local path with no remote baby gives Keep(""). A local avatar
        // key is kept in every case.
        if (localFileName == null && localBytes == null) {
            return AvatarPush.Keep(
                avatarPushPathWithoutNewFile(
                    localAvatarPath,
                    if (localAvatarPath.isBlank() && remoteBabyExists) remoteAvatarPath else null,
                ),
            )
        }
        // Having only one of name and bytes is inconsistent and throws. After this line both are
        // non-null.
        check(localFileName != null && localBytes != null) { "宝宝头像文件不存在: $babyId" }
        // The || short-circuits. When the cloud lacks the baby, the file name is never checked, so
        // even a name that localAvatarIsNewSelection would reject still uploads.
        return if (!remoteBabyExists || localAvatarIsNewSelection(babyId, localFileName, localBytes)) {
            AvatarPush.Upload(cloudAvatarObjectKey(babyId, localBytes))
        } else {
            // Passing "" skips the local-key branch, so this always yields remoteAvatarPath: an
            // unchanged file keeps whatever the cloud already has.
            AvatarPush.Keep(avatarPushPathWithoutNewFile("", remoteAvatarPath))
        }
    }

    /** 本地头像文件名是否是尚未被远端接纳的新选择。
     *  与本地内容摘要一致的内容寻址名、`{babyId}.jpg`、`avatar.jpg` 及其余 `avatar-*.jpg` 都不算新选择；
     *  摘要不一致的 `avatar-<sha256>.jpg` 缓存抛出；`{babyId}-*.jpg` 是新选择；其余形状无法判断而抛出。 */
    internal fun localAvatarIsNewSelection(babyId: UUID, fileName: String, bytes: ByteArray): Boolean {
        // Names containing a slash or backslash are rejected before any matching, so a path cannot
        // pass as a file name.
        check(!fileName.contains('/') && !fileName.contains('\\')) {
            "宝宝头像文件名无效: $fileName"
        }
        // A name equal to the content-addressed media name for these exact bytes is the avatar
        // already in the cloud. The comparison ignores case, so upper-case hex still counts.
        if (fileName.equals(contentAddressedMediaName(cloudAvatarObjectKey(babyId, bytes)), ignoreCase = true)) {
            return false
        }
        // Any remaining name with the avatar-<64 hex>.jpg shape throws instead of counting as a
        // cached avatar. This check must stay before the generic avatar-*.jpg branch, which would
        // otherwise return false for it.
        check(!avatarCacheFileName.matches(fileName)) {
            "头像缓存和内容不一致: $fileName"
        }
        // The plain {babyId}.jpg and avatar.jpg names count as already uploaded. $babyId renders
        // as lowercase UUID text, and ignoreCase also accepts upper-case names.
        if (fileName.equals("$babyId.jpg", ignoreCase = true) ||
            fileName.equals("avatar.jpg", ignoreCase = true)
        ) {
            return false
        }
        // 其余 `avatar-*.jpg` 视为已有的头像缓存，不算新选择。
        if (fileName.startsWith("avatar-", ignoreCase = true) && fileName.endsWith(".jpg", ignoreCase = true)) {
            return false
        }
        // The only shape treated as a new pick is {babyId}-<anything>.jpg, such as {babyId}-x.jpg.
        // Any other name, such as photo.jpg, throws because it cannot be classified.
        check(
            fileName.startsWith("$babyId-", ignoreCase = true) && fileName.endsWith(".jpg", ignoreCase = true),
        ) {
            "宝宝头像文件名无法判断是否新选: $fileName"
        }
        // True here means planAvatarPush uploads the bytes under the content-addressed key.
        return true
    }

    /**
     * The result of planAvatarPush: Keep carries the path to send unchanged, which may be empty,
     * and Upload carries the content-addressed key for the bytes.
     */
    sealed interface AvatarPush {
        data class Keep(val avatarPath: String) : AvatarPush
        data class Upload(val objectKey: String) : AvatarPush
    }

    /** 头像拉取后是否可标 resolved：写入了本地路径，或云端确实没有头像。
     *  两者同时成立是矛盾状态，抛出。 */
    fun shouldMarkAvatarResolved(pathWritten: Boolean, cloudHasNoAvatar: Boolean): Boolean = when {
        // Truth table: path written only gives true, cloud has no avatar only gives true, neither
        // gives false, and both throw IllegalStateException.
        pathWritten && cloudHasNoAvatar -> error("没有头像却写入了路径")
        else -> pathWritten || cloudHasNoAvatar
    }

    /** 待办 push 回执核对：回执的业务内容须与本次发送的载荷一致。 */
    fun checklistPushReceiptMatches(
        sent: CloudChecklistItemDto,
        receipt: CloudChecklistItemDto,
    ): Boolean = receiptBusiness(sent) == receiptBusiness(receipt)

    /** 自定义记录类型 push 回执核对，同 [checklistPushReceiptMatches]。 */
    fun customTypePushReceiptMatches(
        sent: CloudCustomRecordTypeDto,
        receipt: CloudCustomRecordTypeDto,
    ): Boolean = receiptBusiness(sent) == receiptBusiness(receipt)

    /** 辅食标记 push 回执核对：等级/反应/备注等业务字段未被改写。 */
    fun foodMarkPushReceiptMatches(
        sent: CloudFoodMarkDto,
        receipt: CloudFoodMarkDto,
    ): Boolean = receiptBusiness(sent) == receiptBusiness(receipt)
    /** 护理常用名 push 回执核对：名称/单位等业务字段未被改写。 */
    fun careNamePushReceiptMatches(
        sent: CloudCareNameDto,
        receipt: CloudCareNameDto,
    ): Boolean = receiptBusiness(sent) == receiptBusiness(receipt)

    /**
     * Nulls match only each other. Infinity on either side never matches, even when both sides are
     * infinite, and NaN fails the final comparison, so it never matches either. Otherwise the
     * allowed gap is 1e-9 times the larger magnitude, floored at 1. For example, 1000.0 and
     * 1000.0000005 differ by 5e-7, within 1e-6, and match, while 0.0 and 5e-10 match under the
     * absolute floor of 1e-9.
     */
    private fun sameReceiptDouble(sent: Double?, receipt: Double?): Boolean =
        when {
            sent == null || receipt == null -> sent == receipt
            abs(sent) > Double.MAX_VALUE || abs(receipt) > Double.MAX_VALUE -> false
            else -> abs(sent - receipt) <= max(1.0, max(abs(sent), abs(receipt))) * RECEIPT_DOUBLE_EPSILON
        }

    /** 家庭库存 push 回执核对：数量字段按相对容差比较，其余业务字段须精确相等。 */
    fun supplyPushReceiptMatches(
        sent: CloudHouseholdSupplyDto,
        receipt: CloudHouseholdSupplyDto,
    ): Boolean =
        sameReceiptDouble(sent.remainingQty, receipt.remainingQty) &&
            sameReceiptDouble(sent.gramsPerScoop, receipt.gramsPerScoop) &&
            sameReceiptDouble(sent.mlPerScoop, receipt.mlPerScoop) &&
            receiptBusiness(sent) == receiptBusiness(receipt)

    /** 回执核对只比业务字段：createdAt/lastCompletedAt 归一化为规范毫秒 ISO，
     *  updatedAt 与 version 抹掉。 */
    private fun receiptBusiness(dto: CloudChecklistItemDto): CloudChecklistItemDto =
        dto.copy(
            createdAt = canonicalInstant(dto.createdAt),
            updatedAt = "",
            lastCompletedAt = dto.lastCompletedAt?.let(::canonicalInstant),
            syncRevision = 0,
        )

    /** createdAt 归一化，updatedAt 与 version 抹掉（见 [checklistPushReceiptMatches]）。 */
    private fun receiptBusiness(dto: CloudCustomRecordTypeDto): CloudCustomRecordTypeDto =
        dto.copy(
            createdAt = canonicalInstant(dto.createdAt),
            updatedAt = "",
            syncRevision = 0,
        )

    /**
     * Same normalization as the checklist version, so only the mark's own fields such as level,
     * reactions and note decide the match.
     */
    private fun receiptBusiness(dto: CloudFoodMarkDto): CloudFoodMarkDto =
        dto.copy(
            createdAt = canonicalInstant(dto.createdAt),
            updatedAt = "",
            syncRevision = 0,
        )

    /**
     * Same normalization again; name, unit, kind and sortOrder must match exactly.
     */
    private fun receiptBusiness(dto: CloudCareNameDto): CloudCareNameDto =
        dto.copy(
            createdAt = canonicalInstant(dto.createdAt),
            updatedAt = "",
            syncRevision = 0,
        )

    /**
     * Blanks the three quantity fields so the exact equality in supplyPushReceiptMatches ignores
     * them; sameReceiptDouble compares them separately. remainingQty is set to 0.0 rather than
     * null because it is a non-null Double.
     */
    private fun receiptBusiness(dto: CloudHouseholdSupplyDto): CloudHouseholdSupplyDto =
        dto.copy(
            remainingQty = 0.0,
            gramsPerScoop = null,
            mlPerScoop = null,
            createdAt = canonicalInstant(dto.createdAt),
            updatedAt = "",
            syncRevision = 0,
        )

    /**
     * Relative tolerance for sameReceiptDouble, applied to the larger magnitude or to 1, whichever
     * is bigger.
     */
    private const val RECEIPT_DOUBLE_EPSILON = 1e-9

    /**
     * Round-trips through epoch ms so different spellings of one instant compare equal. For
     * example, :01.5Z and :01.500000Z both become :01.500Z. Sub-millisecond digits are lost, and
     * unparsable text throws, which propagates out of every receipt check instead of returning
     * false.
     */
    private fun canonicalInstant(iso: String): String = millisToIso(isoToMillis(iso))

}
