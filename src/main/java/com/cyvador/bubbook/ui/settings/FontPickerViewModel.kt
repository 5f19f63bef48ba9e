/*
 * Holds font picker state as StateFlows and runs font work in viewModelScope. The cache flow
 * recomputes downloaded fonts on the IO dispatcher whenever the repository signals a change,
 * starting from a synchronous read taken at construction. downloadAndApply publishes progress,
 * clears any earlier failure, downloads, stores the font id, and always resets progress at the
 * end. Only one download may run at a time, so callers should check downloading before starting
 * another.
 */
package com.cyvador.bubbook.ui.settings

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.data.datastore.AppFontId
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.fonts.FontCatalog
import com.cyvador.bubbook.data.fonts.FontDownloadRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 字体选择页的状态载体：字体目录、已下载缓存状态、当前下载进度与最近一次下载失败的字体。
 */
class FontPickerViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        const val TAG = "FontPicker"
    }

    private val repository = FontDownloadRepository(application)
    internal val catalog: FontCatalog = FontCatalog.load(application)

    /** 缓存变化时在 IO 线程重新统计已下载字体。*/
    internal val cache: StateFlow<FontCacheState> = FontDownloadRepository.cacheChanges
        .map { readCache() }
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.Eagerly, readCache())

    /**
     * Null means no download is running; downloadAndApply uses this as its guard.
     */
    private val _downloading = MutableStateFlow<FontDownloadProgress?>(null)
    internal val downloading: StateFlow<FontDownloadProgress?> = _downloading.asStateFlow()

    /**
     * 最近一次下载失败的字体。`null` = 无错误；每次新下载开始时清零。
     */
    private val _failed = MutableStateFlow<AppFontId?>(null)
    internal val failed: StateFlow<AppFontId?> = _failed.asStateFlow()

    /**
     * 统计已下载的字体及其占用的字节数。
     */
    fun readCache(): FontCacheState {
        // Queries the repository once per font entry, so the set holds only ids it reports as
        // downloaded.
        val downloaded = AppFontId.entries.filter { repository.isDownloaded(it) }.toSet()
        return FontCacheState(downloaded, repository.downloadedBytes())
    }

    /**
     * 应用字体：把字体 id 写进 DataStore。
     */
    fun apply(id: AppFontId) {
        // Fire-and-forget write; the caller does not wait for the stored result.
        viewModelScope.launch { AppearanceStore.setFontId(getApplication(), id) }
    }

    /**
     * 下载字体并在完成后立即应用：
     * 1. 已有下载进行中时拒绝再开一个；
     * 2. 下载进度写入 [_downloading]；
     * 3. 成功后把字体 id 写进 DataStore；IO 失败时记入 [_failed]。
     */
    fun downloadAndApply(id: AppFontId) {
        // 同一时刻只允许一个下载任务。
        check(_downloading.value == null) { "已有字体在下载: ${_downloading.value}" }

        // 新一次下载开始时清掉上次的失败记录。
        _failed.value = null
        // Set before launching, so a second immediate call fails the check even before the
        // coroutine starts.
        _downloading.value = FontDownloadProgress(id, 0f)

        viewModelScope.launch {
            try {
                // Each progress callback replaces the state with the same id and the new fraction.
                repository.download(id) { progress ->
                    _downloading.value = FontDownloadProgress(id, progress)
                }
                // 下载完成 → 自动切换到该字体。
                AppearanceStore.setFontId(getApplication(), id)
            } catch (e: IOException) {
                Log.w(TAG, "字体下载失败: ${id.storedValue}", e)
                // Only IOException is recorded here; other exceptions escape, though finally still
                // clears progress.
                _failed.value = id
            } finally {
                // 无论成败都清除进度。
                _downloading.value = null
            }
        }
    }

    /** 清除所有已下载字体缓存。*/
    fun clearDownloads() {
        // Returns immediately; the deletion runs later in viewModelScope.
        viewModelScope.launch { repository.clearDownloads() }
    }
}
