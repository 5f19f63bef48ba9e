/*
 * Rewrites the stored add-record menu order for one user and baby, dropping keys of custom types
 * that no longer exist. Reading the hidden set and writing it back both happen under one mutex, so
 * two reorders cannot interleave and overwrite each other's hidden set.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.isBuiltinRecordTypeKey
import com.cyvador.bubbook.data.datastore.RecordTypePrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 重排新增记录菜单：在 [orderMutex] 串行内完成「读隐藏集合 + setOrder」。
 */
internal suspend fun reorderAddTypes(
    orderMutex: Mutex,
    context: Context,
    cloudUserId: String,
    cloudBabyId: String,
    customTypes: State<List<CustomRecordTypeEntity>>,
    sheetOrder: MutableState<List<String>?>,
) {
    orderMutex.withLock {
        // first() takes only the currently stored hidden set instead of collecting the flow.
        val hidden = RecordTypePrefs.hiddenFlow(context, cloudUserId, cloudBabyId).first()
        val customKeys = customTypes.value.map { it.id.toString() }.toSet()
        // 排序只保留内置 key 与现存自定义类型 key；隐藏集合只保留现存自定义类型 key 并去重。
        val newBuiltin = sheetOrder.value.orEmpty().filter { isBuiltinRecordTypeKey(it) || it in customKeys }
        // Example: hidden [5, 9, 5] with custom ids {5, 7} becomes [5].
        val newHidden = hidden.filter { it in customKeys }.distinct()
        RecordTypePrefs.setOrder(
            context,
            cloudUserId,
            cloudBabyId,
            keys = newBuiltin,
            hiddenCustomIds = newHidden,
        )
    }
}
