/*
 * The babies route: lists BabiesViewModel.uiState's babies with the owner/family role and pending
 * join counts, and the user's own join requests. Tapping a baby makes it current and goes home;
 * edit opens baby-edit, add opens baby-edit for a new baby, join opens join-baby. The owner can
 * delete, a family member can leave, and a pending request can be withdrawn, each after a confirm.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.data.sync.MyJoinRequestDto
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The three nullable targets below each drive one confirm dialog. A row action sets one, and
 * confirm or dismiss sets it back to null, so at most one target exists per kind.
 */
@Composable
fun BabiesScreen(statusTop: Float = 0f, navController: NavHostController) {
    // The view model comes from the current ViewModelStoreOwner, so it survives recomposition and
    // is shared for as long as that owner lives.
    val viewModel: BabiesViewModel = viewModel()
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so updates
    // are not consumed in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Loads again whenever the list comes back to the front (after adding, editing or joining a baby).
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle that is already resumed is brought up to RESUMED and
        // gets ON_RESUME. Because of this, refresh also runs on first display and not only on
        // coming back.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val p = LocalAppPalette.current
    // setCurrentBabyAndNavigate suspends, so it runs in this composition-bound scope; leaving the
    // screen cancels it.
    val scope = rememberCoroutineScope()
    // remember, not rememberSaveable, so an open confirm dialog is lost on a configuration change.
    var toDelete by remember { mutableStateOf<BabyListItem?>(null) }
    var toLeave by remember { mutableStateOf<BabyListItem?>(null) }
    var toCancel by remember { mutableStateOf<MyJoinRequestDto?>(null) }
    // statusTop arrives in pixels and is converted to dp with the current density for the top
    // padding.
    val topPad = with(LocalDensity.current) { statusTop.toDp() }

    Column(Modifier.fillMaxSize().background(p.bg).padding(top = topPad).padding(horizontal = 16.dp)) {
        PageBar(
            title = stringResource(R.string.babies_title),
            nav = PageNav.Back,
            onNav = { navController.popBackStack() },
            navTestTag = "action_back",
        )
        state.errorMessage?.let {
            Text(it, color = p.danger, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp).testTag("babies_error"))
        }
        // weight(1f) gives the list only the space left between the bar and the bottom buttons, so
        // the add and join actions stay on screen however long the list is.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Babies and join requests share one LazyColumn, whose keys must all be unique. Baby
            // rows use the bare id, and request rows add a "request_" prefix so the two groups
            // cannot collide.
            items(state.babies, key = { it.baby.id.toString() }) { item ->
                val baby = item.baby
                // The baby id is compared as a string against currentBabyId, and a match gets the
                // surface2 background as the current marker.
                val current = baby.id.toString() == state.currentBabyId
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (current) p.surface2 else p.surface)
                        .clickable { scope.launch { setCurrentBabyAndNavigate(viewModel, item, navController) } }
                        .padding(12.dp)
                        .testTag("baby_row_${baby.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BabyAvatar(baby.nickName, baby.themeColor, baby.avatarPath, 44.dp, 1.5.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(baby.nickName, color = p.ink, fontSize = 16.sp)
                        val role = stringResource(if (item.isOwner) R.string.babies_role_owner else R.string.babies_role_member)
                        // Pending counts are keyed by the baby id string; a baby with no entry
                        // counts as 0.
                        val pending = state.pendingCountsByBabyId[baby.id.toString()] ?: 0
                        // The badge is shown only to owners with pending requests. For example, an
                        // owner with 2 pending sees the owner role, " · ", and the badge text for
                        // 2, while a family member sees just the role.
                        Text(
                            if (item.isOwner && pending > 0) role + " · " + stringResource(R.string.members_pending_badge, pending) else role,
                            color = p.ink3, fontSize = 13.sp,
                        )
                    }
                    // Owners get edit and delete, and everyone else gets only leave; each
                    // destructive action opens a dialog instead of acting at once.
                    if (item.isOwner) {
                        TextAction(stringResource(R.string.babies_edit), { navController.navigate(Routes.babyEdit(baby.id.toString())) }, "action_edit_${baby.id}")
                        TextAction(stringResource(R.string.babies_delete), { toDelete = item }, "action_delete_${baby.id}", tone = TextTone.Danger)
                    } else {
                        TextAction(stringResource(R.string.babies_leave_this), { toLeave = item }, "action_leave_${baby.id}", tone = TextTone.Danger)
                    }
                }
            }
            // Only requests whose status is exactly "pending" are listed; requests with any other
            // status are hidden here.
            items(state.myJoinRequests.filter { it.status == "pending" }, key = { "request_${it.id}" }) { request ->
                Row(Modifier.fillMaxWidth().background(p.surface).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(request.babyName, color = p.ink, fontSize = 16.sp)
                        Text(stringResource(R.string.members_section_pending), color = p.ink3, fontSize = 13.sp)
                    }
                    TextAction(stringResource(R.string.action_cancel), { toCancel = request }, "action_cancel_request_${request.id}")
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Passing null to babyEdit opens the editor for a new baby, while a row's edit passes that
        // baby's id.
        SketchPrimaryButton(stringResource(R.string.babies_new), { navController.navigate(Routes.babyEdit(null)) }, "action_add_baby", fullWidth = true)
        TextAction(
            stringResource(R.string.join_title), { navController.navigate("join-baby") }, "action_join_baby",
            Modifier.align(Alignment.CenterHorizontally).padding(vertical = 12.dp), TextTone.Go,
        )
    }

    // onConfirm clears toDelete before calling deleteBaby, so the dialog closes at once whatever
    // the delete does.
    toDelete?.let { item ->
        AppConfirmDialog(
            title = stringResource(R.string.babies_delete_title, item.baby.nickName),
            message = stringResource(R.string.babies_delete),
            confirmText = stringResource(R.string.action_delete),
            confirmIsDanger = true,
            onConfirm = { toDelete = null; viewModel.deleteBaby(item.baby.id) },
            onDismiss = { toDelete = null },
        )
    }
    toLeave?.let { item ->
        AppConfirmDialog(
            title = stringResource(R.string.babies_leave),
            message = stringResource(R.string.babies_leave_named, item.baby.nickName),
            confirmText = stringResource(R.string.action_exit),
            confirmIsDanger = true,
            onConfirm = { toLeave = null; viewModel.leaveBaby(item.baby.id) },
            onDismiss = { toLeave = null },
        )
    }
    // request.id is kept as a string and parsed to a UUID only when the cancel is confirmed.
    // Unlike delete and leave, this dialog is not styled as dangerous.
    toCancel?.let { request ->
        AppConfirmDialog(
            title = request.babyName,
            message = stringResource(R.string.members_section_pending),
            confirmText = stringResource(R.string.action_cancel),
            onConfirm = { toCancel = null; viewModel.cancelJoinRequest(UUID.fromString(request.id)) },
            onDismiss = { toCancel = null },
        )
    }
}
