/*
 * Stores and changes soothing recordings that belong to one baby. Reads come straight from the DAO
 * as a Flow. Each write runs inside one Room transaction: it checks that the baby can be fetched
 * through BabyRepository, then writes the row with dirty=true. syncEngine.requestSync() is called
 * only after withTransaction returns, so a check that throws stops the transaction and no sync is
 * requested.
 */
package com.cyvador.bubbook.data.soothe

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.persistMediaVersion
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.sync.StorageAudioMime
import com.cyvador.bubbook.data.sync.SyncEngine
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 安抚录音仓库：管理宝宝级录音的增（从本地录制文件导入）、
 * 查（按宝宝）、改（重命名）、删（软删除）。写操作在单事务内
 * 校验宝宝归属 → 写库置 dirty，事务结束后 syncEngine.requestSync()。
 */
class SootheRecordingRepository(context: Context) {

    /**
     * The application context is kept instead of the caller's context, so the repository does not
     * hold on to an Activity.
     */
    private val appContext = context.applicationContext

    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.sootheRecordingDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    /** 某宝宝下的未删除录音。babyId 为空返回空流。 */
    fun observeActiveByBaby(babyId: UUID?): Flow<List<SootheRecordingEntity>> =
        if (babyId == null) flowOf(emptyList())
        else dao.observeActiveByBaby(babyId)

    /**
     * 从本地录制好的文件导入为一条新录音：校验归属 → 校验数量上限 →
     * 校验时长/大小与音频格式 → 写入 soothe-recordings/<id>.m4a → 入库（dirty=true）→ 触发同步。
     * 校验失败 throw。
     *
     * @param source 本地已录好的音频文件。
     * @param durationMs 录制时长（毫秒）。
     * @param name 可选名称；缺省按已有录音名称生成默认名。
     */
    suspend fun addFromFile(
        babyId: UUID?,
        source: File,
        durationMs: Long,
        name: String? = null
    ): SootheRecordingEntity {
        val entity = db.withTransaction {
            if (babyId == null || babyRepo.getBabyById(babyId) == null)
                throw IllegalStateException("宝宝不存在或不属于当前用户")
            // Only rows that are not deleted count toward the limit and the default name. For
            // example, three rows with one soft-deleted count as two, so soft deletion frees a
            // slot.
            val existing = dao.getByBaby(babyId).filter { !it.deleted }
            SootheRecordingLimits.requireRoomForAnother(existing.size)

            // isFile is false both for a missing path and for a directory.
            if (!source.isFile) throw IllegalStateException("录音文件不存在")
            val sizeBytes = source.length()
            // 时长/容量校验。
            SootheRecordingLimits.requireSavable(durationMs, sizeBytes)

            // The file is read into memory once. The same bytes are format-checked and then
            // written out through an input stream, so the stored content is exactly what was
            // checked.
            val plain = source.readBytes()
            // 按文件内容校验音频格式。
            StorageAudioMime.fromBytes(plain)

            // One random id names both the row and its file, so recordings never share a file
            // name.
            val recordingId = UUID.randomUUID()
            val fileName = "$recordingId.m4a"
            val dir = File(appContext.filesDir, "soothe-recordings")
            // An explicit name and the generated default both go through requireName.
            val finalName = SootheRecordingLimits.requireName(
                name ?: SootheRecordingLimits.defaultName(existing.map { it.name })
            )
            val versionFile = persistMediaVersion(dir, fileName, plain.inputStream())

            val now = System.currentTimeMillis()
            val e = SootheRecordingEntity(
                id = recordingId,
                babyId = babyId,
                name = finalName,
                durationMs = durationMs,
                sizeBytes = sizeBytes,
                localPath = versionFile.absolutePath,
                objectKey = "",
                deleted = false,
                dirty = true,
                createdAt = now,
                updatedAt = now
            )
            try {
                dao.insert(e)
            } catch (t: Throwable) {
                versionFile.delete()
                throw t
            }
            // The block's last value becomes its result and is returned after the transaction and
            // sync request.
            e
        }
        syncEngine.requestSync()
        return entity
    }

    /** 重命名（置 dirty，触发同步）。已删除不可改名；名称经 [SootheRecordingLimits.requireName] 校验。 */
    suspend fun rename(id: UUID, name: String) {
        db.withTransaction {
            val entity = dao.getById(id) ?: throw IllegalStateException("录音不存在")
            babyRepo.getBabyById(entity.babyId)
                ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
            // This runs after the lookup and ownership checks. A missing recording and a deleted
            // one therefore fail with different messages.
            if (entity.deleted) throw IllegalStateException("已删除的录音不能改名")
            dao.insert(
                entity.copy(
                    name = SootheRecordingLimits.requireName(name),
                    dirty = true,
                    updatedAt = nextLocalChangeTime(entity.updatedAt)
                )
            )
        }
        syncEngine.requestSync()
    }

    /** 删除（软状态置 deleted=true, dirty=true，触发同步）。 */
    suspend fun softDelete(id: UUID) {
        db.withTransaction {
            val entity = dao.getById(id) ?: throw IllegalStateException("录音不存在")
            babyRepo.getBabyById(entity.babyId)
                ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
            // Deleting a recording that is already deleted throws instead of doing nothing, so
            // requestSync is not called again.
            if (entity.deleted) throw IllegalStateException("录音已删除")
            dao.insert(
                entity.copy(
                    deleted = true,
                    dirty = true,
                    updatedAt = nextLocalChangeTime(entity.updatedAt)
                )
            )
        }
        syncEngine.requestSync()
    }

}
