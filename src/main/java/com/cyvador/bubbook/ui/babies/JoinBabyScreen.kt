/*
 * Shows the screen where a user enters or scans an eight-character share code, picks their
 * relation to the baby, and sends a join request. JoinBabyScreen holds all the state and makes the
 * network call through SyncRepository. JoinBabyBody is a stateless layout that draws that state
 * and reports edits and taps back through callbacks. Each submission runs as a coroutine Job kept
 * in state, so it can be cancelled if the user comes back with a different code. On success the
 * screen either pops back, when the user is already a member, or switches to a request-sent view
 * that shows the baby's name.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRelation
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.safeErrorMessage
import com.cyvador.bubbook.data.sync.SyncRepository
import com.cyvador.bubbook.ui.components.sketch.CodeBoxes
import com.cyvador.bubbook.ui.components.sketch.EmptyNote
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Join a baby family by its 8-character share code. */
@Composable
fun JoinBabyScreen(navController: NavHostController) {
    val context = LocalContext.current
    val sync = remember(context) { SyncRepository(context) }
    val repo = remember(context) { BabyRepository(context) }
    // code and appliedCode use rememberSaveable, so they survive configuration changes. The other
    // state uses plain remember and starts fresh with a new composition.
    // The holders are also handed to collectPendingJoins, which fills in a code from a join link.
    val codeState = rememberSaveable { mutableStateOf("") }
    var code by codeState
    // appliedCode records which code the current request state belongs to. It starts as null, so
    // the first resume always differs from the empty code and runs the reset block once.
    val appliedCodeState = rememberSaveable { mutableStateOf<String?>(null) }
    var appliedCode by appliedCodeState
    var choice by remember { mutableStateOf(RelationChoice.Mom) }
    var relationCustom by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    var showScanner by remember { mutableStateOf(false) }
    val submittedBabyNameState = remember { mutableStateOf<String?>(null) }
    var submittedBabyName by submittedBabyNameState
    // Keeps the running request so a later reset can cancel it before its result overwrites fresh
    // state.
    val submissionState = remember { mutableStateOf<Job?>(null) }
    var submission by submissionState
    // A join link (JoinLaunch) puts its code into the form.
    LaunchedEffect(Unit) {
        collectPendingJoins(appliedCodeState, codeState, errorState, submittedBabyNameState, submissionState, loadingState)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The check runs each time the screen reaches RESUMED, for example after returning from
    // another screen. repeatOnLifecycle cancels the block when the screen leaves that state and
    // starts it again on the next resume.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Reset any earlier request once the entered code differs from the applied one.
            if (appliedCode != code) {
                appliedCode = code
                // The job is cancelled first so its ensureActive checks throw, and a stale result
                // or error cannot land after this reset.
                submission?.cancel()
                submittedBabyName = null
                error = null
                loading = false
            }
        }
    }
    val scope = rememberCoroutineScope()

    // These strings are resolved during composition because stringResource is composable and
    // cannot be called inside the coroutine below.
    val notFound = stringResource(R.string.join_code_not_found)
    val familyFull = stringResource(R.string.join_family_full)
    val needMember = stringResource(R.string.join_need_member)
    val needLogin = stringResource(R.string.join_login_message)
    val ownerExpired = stringResource(R.string.join_owner_expired)
    val upgradeRequired = stringResource(R.string.join_upgrade_required)
    fun submitJoin() {
        // requireRelation reports an invalid relation with IllegalStateException. Its message
        // resource comes from BabyRelation.messageRes and is shown without starting any request.
        val relation = try { requireRelation(choice, relationCustom, context) }
        catch (e: IllegalStateException) {
            error = context.getString(BabyRelation.messageRes(e))
            return
        }
        // loading disables both the submit button and the code field's keyboard submit in
        // JoinBabyBody, so a second tap cannot launch a parallel request.
        loading = true; error = null; appliedCode = code
        submission = scope.launch {
            try {
                val result = sync.requestJoinBaby(code, relation)
                // Stops here if the job was cancelled while the request was in flight, so no state
                // is written for a code that is no longer current.
                ensureActive()
                // Only "already_member" closes the screen. Every other status is treated as a
                // pending request, and the sent view shows result.babyName.
                if (result.status == "already_member") {
                    // This baby becomes current only when none is set, so an existing selection is
                    // kept. runCatching swallows a malformed babyId or a storage failure, so the
                    // screen still closes.
                    if (BabyDataStore.getCurrentBabyId(context) == null) {
                        runCatching { repo.setCurrentBaby(UUID.fromString(result.babyId)) }
                    }
                    ensureActive()
                    navController.popBackStack()
                } else {
                    submittedBabyName = result.babyName
                    loading = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Checked again so that an exception from a cancelled request does not set an
                // error.
                ensureActive()
                // message is the fallback text, shown when the failure matches none of the known
                // prefixes below.
                val message = context.parentError("Baby", "申请加入宝宝失败", e, R.string.copy_couldn_t_join)
                val msg = safeErrorMessage(e)
                // Known failures are recognised by the start of the error text and mapped to
                // localized strings, with two different prefixes both mapping to familyFull. Two
                // other prefixes pass the raw message through unchanged. For example, a message
                // starting with the first prefix shows notFound.
                error = when {
                    msg.startsWith("分享码无效") -> notFound
                    msg.startsWith("这个宝宝的家人已满") -> familyFull
                    msg.startsWith("家人已满") -> familyFull
                    msg.startsWith("加入宝宝需要主人同意") -> upgradeRequired
                    msg.startsWith("加入需要登录") -> needLogin
                    msg.startsWith("加入需要会员") -> needMember
                    msg.startsWith("主人会员已到期") -> ownerExpired
                    msg.startsWith("请先填写") || msg.startsWith("称呼不能超过") -> msg
                    else -> message
                }
                loading = false
            }
        }
    }
    JoinBabyBody(
        code = code,
        choice = choice,
        relationCustom = relationCustom,
        error = error,
        loading = loading,
        submittedBabyName = submittedBabyName,
        onBack = { navController.popBackStack() },
        onCode = { code = it; error = null },
        onRelationChoice = { choice = it; error = null },
        onRelationCustom = { relationCustom = it; error = null },
        onScan = { showScanner = true },
        onJoin = ::submitJoin
    )
    // The overlay is drawn after the body so it sits on top. A scanned value replaces code
    // entirely, clears the error and closes the scanner.
    if (showScanner) {
        QrScanOverlay(
            onCodeScanned = { scanned -> code = scanned; error = null; showScanner = false },
            onDismiss = { showScanner = false }
        )
    }
}

/**
 * Shows either the confirmation, when submittedBabyName is non-null, or the entry form. The
 * defaults let callers pass only code, error, loading and the required callbacks.
 */
@Composable
fun JoinBabyBody(
    code: String, choice: RelationChoice = RelationChoice.Mom, relationCustom: String = "", error: String?, loading: Boolean,
    submittedBabyName: String? = null,
    onBack: () -> Unit, onCode: (String) -> Unit,
    onRelationChoice: (RelationChoice) -> Unit = {},
    onRelationCustom: (String) -> Unit = {},
    onScan: () -> Unit = {},
    onJoin: () -> Unit
) {
    val P = LocalAppPalette.current
    val context = LocalContext.current
    // relation is the text built from the chosen option and the custom input. Both submit paths
    // require it to be non-blank after trimming.
    val relation = relationText(choice, relationCustom, relationLabels(context))
    Column(Modifier.fillMaxSize().background(P.bg).navigationBarsPadding().imePadding()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp).padding(bottom = 24.dp)) {

        PageBar(stringResource(R.string.join_title), PageNav.Back, onNav = onBack, navTestTag = "action_back")
        // Once a request has been sent, this view replaces the form, and its done button only
        // calls onBack.
        if (submittedBabyName != null) {
            Spacer(Modifier.height(32.dp))
            Illustration(IllustrationKind.Baby, 78.dp, Modifier.align(Alignment.CenterHorizontally))
            Text(stringResource(R.string.join_request_sent_title), color = P.ink, fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 16.dp))
            Text(stringResource(R.string.join_request_sent_body, submittedBabyName), color = P.ink2, fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp))
            Spacer(Modifier.height(28.dp))
            SketchPrimaryButton(stringResource(R.string.join_request_done), onClick = onBack,
                testTag = "action_join_done")
        } else {
            EmptyNote(IllustrationKind.Baby,
                text = stringResource(R.string.copy_enter_the_8_character_family_code),
                modifier = Modifier.align(Alignment.CenterHorizontally), size = 72.dp)
            Text(stringResource(R.string.join_code_hint), color = P.ink3, fontSize = 13.5.sp,
                textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.CenterHorizontally))

            // The keyboard submit uses the same guard as the button below: exactly 8 characters, a
            // non-blank relation, and no request in flight.
            CodeBoxes(code = code, onChange = onCode, testTag = "field_join_code",
                imeDone = {
                    if (code.length == 8 && relation.trim().isNotEmpty() && !loading) onJoin()
                },
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 16.dp))

            // left counts the characters still missing and is shown only for 1..7. An empty code
            // gives 8 and a full code gives 0, so neither shows the hint; 5 typed characters give
            // left = 3.
            val left = 8 - code.length
            if (left in 1..7) {
                Text(stringResource(R.string.join_code_left, left), color = P.ink2, fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 10.dp))
            }
            TextAction(stringResource(R.string.join_scan_qr), onScan, "action_join_scan",
                Modifier.align(Alignment.CenterHorizontally).padding(top = 10.dp),
                TextTone.Go, LucideIcons.scanLine)
            Spacer(Modifier.height(10.dp))
            LinedField(stringResource(R.string.relation_prompt_title)) {
                RelationPick(choice, relationCustom, onRelationChoice, onRelationCustom, tag = "field_join_relation")
            }

            // Tagged "join_error" so tests can find the message. It shows both relation-validation
            // errors and request errors.
            if (error != null) {
                Text(error, color = P.danger, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp)
                        .testTag("join_error"))
            }
            Spacer(Modifier.height(22.dp))
            // The label switches while a request is in flight, and the button stays disabled until
            // that request ends or is reset.
            SketchPrimaryButton(
                text = if (loading) stringResource(R.string.join_request_submitting) else stringResource(R.string.join_request_submit),
                onClick = onJoin,
                enabled = !loading && code.length == 8 && relation.trim().isNotEmpty(),
                testTag = "action_join_baby")
        }
    }
}
