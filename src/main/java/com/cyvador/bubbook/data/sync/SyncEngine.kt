/*
 * Turns trashed traces into tombstones and brings cloud media into a local cache directory. For
 * media, a content-addressed key can be recomputed from the bytes by objectKeyForBytes. Any
 * candidate file whose bytes give the same key is reused. Otherwise the bytes are downloaded,
 * validated, checked against the key, written with persistMediaVersion and moved to a stable name.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.persistMediaVersion
import com.cyvador.bubbook.data.traces.TraceDao
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID

/** 仅当记录仍处于原回收站状态时，将其改写为墓碑。 */
internal suspend fun writeTombstoneIfStillTrash(
    traceDao: TraceDao,
    traceId: UUID,
    expectedTrashedAt: Long,
    expectedUpdatedAt: Long,
    confirmedUpdatedAt: Long,
): Boolean {
    // A missing record throws IllegalStateException. A record that no longer matches the expected
    // trash fields returns false and is left unchanged.
    val e = traceDao.getById(traceId) ?: error("记录不存在")
    if (!TracePurge.stillOriginalTrash(
            deleted = e.deleted,
            trashedAt = e.trashedAt,
            updatedAt = e.updatedAt,
            expectedTrashedAt = expectedTrashedAt,
            expectedUpdatedAt = expectedUpdatedAt,
        )
    ) {
        return false
    }
    TracePurge.requireLegalLocal(owner = true, asset = null)
    // The row stays but becomes a tombstone. Its note and local photo path are cleared, it takes
    // the confirmed timestamp and it is marked not dirty.
    traceDao.update(
        e.copy(
            note = "",
            deleted = true,
            updatedAt = confirmedUpdatedAt,
            dirty = false,
            localPhotoPath = null,
        ),
    )
    return true
}

internal fun contentAddressedMediaName(objectKey: String): String {
    // For example, "photos/ab12" gives "ab12.jpg". A key without '/' is used whole, and "a/b/c"
    // fails because a slash remains.
    val sha = objectKey.substringAfter('/')
    if (sha.isBlank() || sha.contains('/')) error("媒体对象键无效")
    return if (sha.endsWith(".jpg")) sha else "$sha.jpg"
}

internal fun immutableMediaCacheCandidates(
    directory: File,
    existingLocalPath: String,
    legacyLocalName: String,
    objectKey: String,
): List<File> =
    listOfNotNull(
        existingLocalPath.takeIf { it.isNotBlank() }?.let(::File),
        File(directory, legacyLocalName),
        File(directory, contentAddressedMediaName(objectKey)),
    )

/** 把云端媒体落地为本地缓存文件；内容寻址对象命中校验过的缓存时直接复用，否则下载并校验。 */
internal suspend fun materializeCloudMediaFile(
    directory: File,
    existingLocalPath: String,
    legacyLocalName: String,
    objectKey: String,
    legacyObjectKey: String?,
    objectKeyForBytes: (ByteArray) -> String,
    download: suspend () -> ByteArray,
    validateBytes: (ByteArray) -> Unit = {},
): String {
    // A null legacy key counts as content-addressed. A key equal to the legacy key, ignoring case,
    // always downloads and skips the hash checks.
    val contentAddressed = !objectKey.equals(legacyObjectKey, ignoreCase = true)
    if (contentAddressed) {
        val cached =
            matchingCloudMediaCache(
                objectKey = objectKey,
                candidates =
                    immutableMediaCacheCandidates(
                        directory = directory,
                        existingLocalPath = existingLocalPath,
                        legacyLocalName = legacyLocalName,
                        objectKey = objectKey,
                    ),
                objectKeyForBytes = objectKeyForBytes,
            )
        if (cached != null) return cached.absolutePath
    }
    val bytes = download()
    validateBytes(bytes)
    if (contentAddressed) {
        // This stops mismatched bytes from being cached under a key, where later cache hits would
        // keep reusing them.
        check(objectKeyForBytes(bytes).equals(objectKey, ignoreCase = true)) {
            "云端媒体内容与对象键不一致"
        }
    }
    val target = contentAddressedMediaName(objectKey)
    val written = persistMediaVersion(directory, target, ByteArrayInputStream(bytes))
    if (!contentAddressed) return written.absolutePath
    val stable = File(directory, target)
    retainContentAddressedFile(written, stable)
    return stable.absolutePath
}

/** 将当前内容寻址缓存移动到对象键推导出的稳定文件名（已是稳定名时原样保留）。 */
internal fun retainContentAddressedFile(
    written: File,
    stable: File,
) {
    if (written.absolutePath == stable.absolutePath) return
    // If rename fails, the file is copied and the original deleted. A failed delete throws and
    // leaves the copy at the stable name.
    if (!written.renameTo(stable)) {
        written.copyTo(stable, overwrite = true)
        check(written.delete()) { "无法删除临时媒体: ${written.absolutePath}" }
    }
}

internal fun matchingCloudMediaCache(
    objectKey: String,
    candidates: List<File>,
    objectKeyForBytes: (ByteArray) -> String,
): File? =
    candidates.firstOrNull {
        // These cheap checks run first, so hashing the full file happens only for absolute,
        // non-empty regular files.
        it.isAbsolute &&
            it.isFile &&
            it.length() > 0L &&
            objectKeyForBytes(it.readBytes()).equals(objectKey, ignoreCase = true)
    }
