/*
 * Shows the screen for importing feeding records from files and drives a pick, preview, confirm
 * flow through SettingsViewModel. The stateful entry collects the model's UI state and registers a
 * multi-document picker. It then hands derived flags and callbacks to a stateless body. The chosen
 * URIs go to previewPiyo. Once the state holds a piyoPreview, a confirm dialog appears, and its
 * buttons route to confirmPiyo or dismissPiyo. The body draws a back bar, optional error and note
 * banners, two instruction cards and the choose button.
 */
package com.cyvador.bubbook.ui.settings

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.highlighter
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.theme.AppRadius
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 喂养记录导入页：操作步骤 + 选择文件按钮。
 *
 * 点选择按钮打开系统文档选择器 → [SettingsViewModel.previewPiyo] 预览 → 确认对话框
 * → [SettingsViewModel.confirmPiyo]。
 */
@Composable
fun PiyoImportScreen(
  navController: NavHostController,
  model: SettingsViewModel = viewModel(),
) {
  // Collection runs only while the lifecycle is at least STARTED, so state changes made in the
  // background show up on return.
  val state by model.uiState.collectAsStateWithLifecycle()

  // 选中至少一个文件时才交给模型预览
  val onResult =
    remember(model) {
      { uris: List<Uri> ->
        if (uris.isNotEmpty()) model.previewPiyo(uris)
      }
    }
  // The launcher has to be registered during composition. onPick only launches it and never
  // creates it.
  val launcher =
    rememberLauncherForActivityResult(
      ActivityResultContracts.OpenMultipleDocuments(),
      onResult = onResult,
    )

  // babyMissing is true only after babyKnown, so the hint does not flash while the baby is still
  // unknown. For example, with babyKnown=false both flags are false: the button is disabled and no
  // hint shows. While importing is true the button is disabled even if a baby exists. error
  // prefers piyoError over errorMessage.
  PiyoImportBody(
    canImport = state.babyKnown && state.currentBabyName != null && !state.importing,
    babyMissing = state.babyKnown && state.currentBabyName == null,
    error = state.piyoError ?: state.errorMessage,
    note = state.piyoNote,
    onBack = remember(navController) { { navController.popBackStack() } },
    onPick = remember(launcher, model) {
      {
        // launch throws ActivityNotFoundException when no activity can handle the picker intent.
        // It is caught here and reported through the model so the screen does not crash.
        try {
          // The picker offers files matching any of these types, so generic binary files can be
          // chosen too.
          launcher.launch(arrayOf("text/plain", "text/*", "application/octet-stream"))
        } catch (_: ActivityNotFoundException) {
          // 设备上没有可用的文档选择器
          model.reportPiyoPickerMissing()
        }
      }
    },
    onClearMessage = remember(model) { model::clearMessage },
  )

  // The dialog stays shown for as long as the state holds a non-null piyoPreview. Its visibility
  // comes from the model, not from local state.
  val preview = state.piyoPreview
  if (preview != null) {
    AppConfirmDialog(
      title = preview.title,
      message = preview.message,
      confirmText = stringResource(R.string.settings_piyo_action),
      onConfirm = remember(model) { model::confirmPiyo },
      onDismiss = remember(model) { model::dismissPiyo },
    )
  }
}

/** 纯渲染部分：不依赖 ViewModel 与导航宿主。 */
@Composable
fun PiyoImportBody(
  canImport: Boolean,
  babyMissing: Boolean,
  error: String?,
  note: String?,
  onBack: () -> Unit,
  onPick: () -> Unit,
  onClearMessage: () -> Unit,
) {
  val palette = LocalAppPalette.current
  Column(
    Modifier.fillMaxSize().background(palette.bg).testTag("screen_piyo_import"),
  ) {
    PageBar(title = stringResource(R.string.settings_piyo_import), nav = PageNav.Back, onNav = onBack,
      navTestTag = "action_back")

    // weight(1f) gives the scrolling column all the height left below PageBar.
    // navigationBarsPadding sits inside the scroll so the last content clears the system bar.
    Column(
      Modifier
        .weight(1f)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 22.dp)
        .navigationBarsPadding()
        .padding(bottom = 24.dp),
    ) {
      // An error and a note can both show, with the error on top. Tapping either one calls the
      // same onClearMessage.
      if (error != null) PiyoBanner(message = error, color = palette.danger, onClick = onClearMessage)
      if (note != null) PiyoBanner(message = note, color = palette.ok, onClick = onClearMessage)

      // Each card passes its own seed to sketchCard, and each card gets a different tape tone.
      PiyoStep(
        title = stringResource(R.string.settings_piyo_step1_title),
        tone = TapeTone.Blush,
        seed = 21,
        lines = listOf(
          PiyoLine(stringResource(R.string.settings_piyo_step1_path), mark = true),
          PiyoLine(stringResource(R.string.settings_piyo_step1_range)),
          PiyoLine(stringResource(R.string.settings_piyo_step1_save)),
          PiyoLine(stringResource(R.string.settings_piyo_step1_pdf), warn = true),
        ),
      )
      PiyoStep(
        title = stringResource(R.string.settings_piyo_step2_title),
        tone = TapeTone.Sage,
        seed = 34,
        lines = listOf(PiyoLine(stringResource(R.string.settings_piyo_step2_file))),
      )

      // 没有当前宝宝时在按钮上方显示小字提示
      if (babyMissing) {
        Text(
          stringResource(R.string.settings_piyo_import_none),
          Modifier.padding(top = 18.dp),
          color = palette.ink2, fontSize = 13.sp,
        )
      }
      // The top gap drops from 22 dp to 10 dp when the hint is shown, because the hint already
      // adds 18 dp above itself.
      SketchPrimaryButton(
        text = stringResource(R.string.settings_piyo_choose),
        onClick = onPick, testTag = "action_piyo_choose",
        modifier = Modifier.padding(top = if (babyMissing) 10.dp else 22.dp),
        enabled = canImport,
      )
    }
  }
}

/** 操作步骤卡：小胶带头 + sketchCard 内多条 [PiyoLine]（标注一行 / 高亮一行）。 */
@Composable
private fun PiyoStep(title: String, tone: TapeTone, seed: Int, lines: List<PiyoLine>) {
  val palette = LocalAppPalette.current
  Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
    TapeLabel(title, Modifier.padding(bottom = 8.dp), tone = tone)
    Column(
      Modifier
        .fillMaxWidth()
        .sketchCard(palette.surface, palette.ink, AppRadius.card, seed = seed)
        .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
      // A divider is drawn only before lines after the first, so n lines get n−1 dividers.
      lines.forEachIndexed { i, line ->
        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
        // Only warn changes the color. A mark line keeps the ink color and gets a mustard
        // highlighter instead, while both flags raise the weight to Medium.
        val textColor = when {
          line.warn -> palette.danger
          else -> palette.ink
        }
        val weight = if (line.mark || line.warn) FontWeight.Medium else FontWeight.Normal
        Text(
          line.text,
          Modifier
            .padding(vertical = 13.dp)
            .then(if (line.mark) Modifier.highlighter(palette.mustard.copy(alpha = 0.6f)) else Modifier),
          color = textColor, fontSize = 15.sp, fontWeight = weight, lineHeight = 22.sp,
        )
      }
    }
  }
}

/**
 * Modifier order matters here. The bottom padding is outside the clip, so it spaces banners apart.
 * The clip comes before background and appClickable, so both the fill and the touch area follow
 * the rounded corners.
 */
@Composable
private fun PiyoBanner(message: String, color: Color, onClick: () -> Unit) {
  val palette = LocalAppPalette.current
  Text(
    message,
    Modifier
      .fillMaxWidth()
      .padding(bottom = 8.dp)
      .clip(RoundedCornerShape(AppRadius.sm))
      .background(palette.surface)
      .appClickable(onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 10.dp),
    color = color, fontSize = 13.sp,
  )
}
