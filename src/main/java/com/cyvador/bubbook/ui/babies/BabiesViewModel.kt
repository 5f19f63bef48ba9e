/*
 * Holds the state for the baby list screen. refresh loads babies from the local repository and
 * flags the ones the current user owns, then fetches the user's own join requests from the sync
 * repository. uiState combines five sources into one StateFlow and stops collecting from them 5
 * seconds after the last subscriber leaves. Those sources are the baby list, the stored current
 * baby id, the sync engine's pending join counts, the join requests and the error. Delete, leave
 * and cancel run in the view model scope and call refresh when they succeed; any failure goes
 * through fail into the error flow.
 */
package com.cyvador.bubbook.ui.babies

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.sync.MyJoinRequestDto
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.sync.SyncRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BabiesViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = BabyRepository(application)
    private val syncRepo = SyncRepository(application)
    private val syncEngine = SyncEngine.get(application)

    private val _babies = MutableStateFlow<List<BabyListItem>>(emptyList())
    private val _myJoinRequests = MutableStateFlow<List<MyJoinRequestDto>>(emptyList())
    private val _errorMessage = MutableStateFlow<String?>(null)

    /**
     * combine emits again whenever any of the five flows emits; until the first emission,
     * subscribers see the default BabiesUiState.
     */
    val uiState: StateFlow<BabiesUiState> = combine(
        _babies,
        BabyDataStore.currentBabyIdFlow(application),
        syncEngine.pendingJoinCounts,
        _myJoinRequests,
        _errorMessage,
    ) { list, id, pending, requests, error ->
        BabiesUiState(list, id, pending, requests, error)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BabiesUiState())

    /**
     * Loading starts as soon as the view model is built, so the first state a subscriber sees can
     * be the empty default.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Both try blocks rethrow CancellationException so that a cancelled refresh stops
            // instead of being shown as an error.
            try {
                repo.resolveCurrentBaby()
                val entities = repo.getBabies()
                val ownerIds = repo.membershipRolesForCurrentUser()
                // A baby is flagged only when its role equals "owner"; a baby missing from the map
                // gets false.
                _babies.value = entities.map { BabyListItem(it, ownerIds[it.id] == "owner") }
                // A successful load clears any earlier error.
                _errorMessage.value = null
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { _errorMessage.value = fail(e, "加载宝宝列表失败", R.string.copy_couldn_t_load_babies) }
            // 我的申请独立 try——即使本地列表拉取失败，远端的审批状态也展示（反之亦然）
            _myJoinRequests.value = try {
                syncRepo.listMyJoinRequests()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w("Babies", "拉取我的加入申请失败", e)
                // If fetching fails, the previously shown requests are kept rather than cleared.
                _myJoinRequests.value
            }
        }
    }

    /** 切换当前宝宝；失败时返回 false。 */
    suspend fun setCurrentBaby(babyId: UUID): Boolean {
        // Runs in the caller's coroutine; the boolean tells the caller whether the switch worked,
        // and a failure also sets the error message.
        return try {
            repo.setCurrentBaby(babyId)
            true
        } catch (e: Exception) {
            _errorMessage.value = fail(e, "切换宝宝失败", R.string.copy_couldn_t_switch_baby)
            false
        }
    }

    fun deleteBaby(babyId: UUID) {
        viewModelScope.launch {
            // refresh is only reached after softDelete returns; it launches its own coroutine, so
            // this one does not wait for the reload to finish.
            try { repo.softDelete(babyId); refresh() }
            catch (e: Exception) { _errorMessage.value = fail(e, "删除宝宝失败", R.string.copy_couldn_t_delete_baby) }
        }
    }

    fun leaveBaby(babyId: UUID) {
        viewModelScope.launch {
            try { syncRepo.leaveBaby(babyId); refresh() }
            catch (e: Exception) { _errorMessage.value = fail(e, "退出共享失败", R.string.copy_couldn_t_leave_sharing) }
        }
    }

    fun cancelJoinRequest(requestId: UUID) {
        viewModelScope.launch {
            try { syncRepo.cancelJoinRequest(requestId); refresh() }
            catch (e: Exception) { _errorMessage.value = fail(e, "撤回申请失败", R.string.babies_request_cancel_failed) }
        }
    }

    /**
     * Passes the application context, the "Babies" tag, a description and a fallback string
     * resource to parentError; whatever it returns becomes the error message.
     */
    private fun fail(e: Exception, what: String, fallback: Int) =
        getApplication<Application>().parentError("Babies", what, e, fallback)
}
