/*
 * Shows and edits the per-record overlay switches, which come from OverlayWindowStore as a map
 * from record key to Boolean. OverlaySettingsScreen also follows the current baby id from
 * BabyDataStore, loads that baby's nickname and active custom record types, and keeps only the
 * timer-type ones. It hands everything to OverlaySettingsBody, a stateless view that reports each
 * toggle back as a (key, value) pair. A toggle is written to the store and only then passed to
 * LiveTimerLauncher.ensure. A purpose dialog, shown at most once, comes before the system overlay
 * permission page.
 */
package com.cyvador.bubbook.ui.settings

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.OverlayWindowStore
import com.cyvador.bubbook.data.datastore.overlayKeyCustom
import com.cyvador.bubbook.data.datastore.overlayWindowEnabled
import com.cyvador.bubbook.ui.components.PurposeDialog
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.markPurposeExplained
import com.cyvador.bubbook.ui.components.openSystemSettings
import com.cyvador.bubbook.ui.components.purposeExplained
import com.cyvador.bubbook.ui.components.sketch.CustomIllustration
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.SketchSwitch
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.feed.overlayBallFace
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 悬浮窗设置页：读取各记录的悬浮窗开关并交给 OverlaySettingsBody 展示；
 * 切换开关时写入 OverlayWindowStore 并调用 LiveTimerLauncher.ensure。
 * 首次进入且没有悬浮窗权限时，先弹用途说明对话框。
 */
@Composable
fun OverlaySettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The first frame uses snapshot() instead of waiting for the flow's first emission, so the
    // switches are not drawn from an empty map.
    val enabled by OverlayWindowStore.enabledFlow(context)
        .collectAsStateWithLifecycle(OverlayWindowStore.snapshot())

    // 当前宝宝名字（副标题用）+ 当前宝宝的自定义记录类型
    val currentBabyId by BabyDataStore.currentBabyIdFlow(context).collectAsStateWithLifecycle(null)
    // Keyed on currentBabyId, so the lookup runs again when the baby changes. A null or blank id
    // gives a null name, and the custom rows then have no subtitle.
    val babyName by produceState<String?>(null, key1 = currentBabyId) {
        val id = currentBabyId
        value = if (id.isNullOrBlank()) null
        else BabyRepository(context).getBabyById(UUID.fromString(id))?.nickName
    }
    // Remembered per baby id, so recomposition reuses one flow instead of building a new
    // repository query each time. A blank id is passed as null.
    val customTypesFlow = remember(currentBabyId) {
        CustomRecordRepository(context).observeActiveByBaby(
            currentBabyId?.takeIf { it.isNotBlank() }?.let { UUID.fromString(it) },
        )
    }
    // Until the query emits, the list is empty and no custom rows are drawn.
    val customTypes by customTypesFlow.collectAsStateWithLifecycle(emptyList())

    // 首次，且系统没给悬浮窗权限时，先解释为什么要开
    var explainOverlay by remember { mutableStateOf(false) }
    // Runs once each time the screen enters composition. The dialog is set up only when both are
    // true: the overlay permission is missing, and the explanation has never been marked as shown.
    LaunchedEffect(Unit) {
        if (!Settings.canDrawOverlays(context) && !purposeExplained(context, PurposeKind.Overlay)) {
            explainOverlay = true
        }
    }

    // 自定义类型只列计时类（measure == "timer"）
    val timerCustomTypes = customTypes.filter { it.measure == "timer" }

    // Only custom types with measure "timer" reach the body. Other custom types get no switch
    // here.
    OverlaySettingsBody(
        enabled = enabled,
        babyName = babyName,
        customTypes = timerCustomTypes,
        onBack = { navController.popBackStack() },
        onToggle = { key, next ->
            scope.launch {
                // Both calls run in order in one coroutine, so ensure starts only after setEnabled
                // has finished. For example, turning on sleep calls setEnabled(context, "sleep",
                // true) and then ensure(context).
                OverlayWindowStore.setEnabled(context, key, next)
                LiveTimerLauncher.ensure(context)
            }
        },
    )

    // Both buttons mark the explanation as shown, so the dialog never comes back after either
    // choice. Only onGrant goes on to the system overlay settings page.
    if (explainOverlay) {
        PurposeDialog(
            kind = PurposeKind.Overlay,
            onAllow = {
                markPurposeExplained(context, PurposeKind.Overlay)
                explainOverlay = false
                openSystemSettings(context, FeedOverlayLauncher.overlaySettingsIntent(context))
            },
            onDismiss = {
                markPurposeExplained(context, PurposeKind.Overlay)
                explainOverlay = false
            },
        )
    }
}

/**
 * 悬浮窗开关列表的纯 UI：内置记录和计时类自定义记录各一行开关，
 * 底部是悬浮球贴边的示意图。
 */
@Composable
fun OverlaySettingsBody(
    enabled: Map<String, Boolean>,
    babyName: String?,
    customTypes: List<CustomRecordTypeEntity>,
    onBack: () -> Unit,
    onToggle: (String, Boolean) -> Unit,
) {
    // The fixed keys breast, sleep and walk are used both to look up the enabled map and as the
    // key passed to onToggle. Renaming one would separate the switch from its stored value.
    val pal = LocalAppPalette.current
    // (key, 名称, 插画)
    val types = listOf(
        Triple("breast", R.string.record_short_breast, IllustrationKind.Drop),
        Triple("sleep", R.string.record_short_sleep, IllustrationKind.Moon),
        Triple("walk", R.string.record_short_walk, IllustrationKind.Stroller),
    )

    // navigationBarsPadding keeps the last content above the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pal.bg)
            .navigationBarsPadding(),
    ) {
        PageBar(
            title = stringResource(R.string.settings_overlay),
            nav = PageNav.Back,
            onNav = onBack,
            navTestTag = "action_back",
        )

        // weight(1f) gives the scroll area the height left under PageBar. verticalScroll needs
        // that bounded height to scroll rather than grow.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text(
                stringResource(R.string.overlay_settings_hint),
                color = pal.ink3,
                fontSize = 13.sp,
                lineHeight = 1.5.em,
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 4.dp, bottom = 8.dp),
            )

            // 内置三类
            types.forEach { (key, labelRes, kind) ->
                OverlaySwitchRow(
                    title = stringResource(labelRes),
                    icon = { Illustration(kind, 30.dp) },
                    checked = overlayWindowEnabled(enabled[key]),
                    testTag = "action_overlay_$key",
                    onCheckedChange = { onToggle(key, it) },
                )
            }

            // 自定义记录类型，一项一个开关
            customTypes.forEach { ct ->
                val key = overlayKeyCustom(ct.id.toString())
                // The key is built by overlayKeyCustom from the type's UUID, so each custom type
                // has its own store entry. A key that is absent from the map reaches
                // overlayWindowEnabled() as null. The subtitle appears only when a baby name is
                // known, and trailing passes an empty slot rather than null.
                OverlaySwitchRow(
                    title = ct.name,
                    icon = {
                        Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                            CustomIllustration(ct.icon, ct.color, 28.dp)
                        }
                    },
                    checked = overlayWindowEnabled(enabled[key]),
                    testTag = "action_overlay_$key",
                    onCheckedChange = { onToggle(key, it) },
                    subtitle = babyName?.let { stringResource(R.string.overlay_custom_sub, it) },
                    trailing = {},
                )
            }

            // Leaves a gap between the last switch and the decorative sketch.
            Spacer(Modifier.height(48.dp))

            OverlayEdgeSketch()
        }
    }
}

/** 底部边缘塌边示意：虚线屏幕边 + 塌边的时钟球 + 手写 caption，纯装饰。 */
@Composable
private fun OverlayEdgeSketch() {
    val pal = LocalAppPalette.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // In a 150×90 dp box, the dashed rectangle starts at x = 8 dp and is 150 − 36 = 114 dp
        // wide, so its right edge sits at 122 dp. The 30 dp ball, aligned to the end with 4 dp
        // padding, spans 116 to 146 dp. It therefore sits across the dashed edge, showing a ball
        // parked at the screen side.
        Box(Modifier.size(150.dp, 90.dp)) {
            // 虚线屏幕边。
            Canvas(Modifier.matchParentSize()) {
                // The dash pattern is 4 dp drawn and then 5 dp blank. The 2 dp top offset and 6 dp
                // smaller height leave a small margin, so the stroke is not clipped at the box
                // edges.
                drawRoundRect(
                    color = pal.ink3,
                    topLeft = Offset(8.dp.toPx(), 2.dp.toPx()),
                    size = Size(size.width - 36.dp.toPx(), size.height - 6.dp.toPx()),
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style = Stroke(
                        width = 1.4.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 5.dp.toPx())),
                    ),
                )
            }
            // 塌边的时钟球。
            val cf = overlayBallFace("sleep")
            // A 15 dp corner radius on a 30 dp box makes a circle. Its colors come from
            // overlayBallFace("sleep"), the same key as the sleep row, to match the moon icon
            // drawn inside.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 4.dp)
                    .size(30.dp)
                    .sketchCard(cf.bg, cf.rim, 15.dp, 15),
                contentAlignment = Alignment.Center,
            ) {
                Illustration(
                    kind = IllustrationKind.Moon,
                    size = 18.dp,
                    lineColor = Color(0xFFE6AE4A),
                    accentColor = cf.on,
                )
            }
        }
        // The graphicsLayer rotation tilts the caption 3 degrees counter-clockwise without
        // changing its layout size.
        Text(
            stringResource(R.string.overlay_edge_caption),
            color = pal.coral,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(top = 6.dp)
                .graphicsLayer { rotationZ = -3f },
        )
    }
}

/** 一行开关：左侧插画 + 标题 [+副标题]，右侧 SketchSwitch。 */
@Composable
private fun OverlaySwitchRow(
    title: String,
    icon: @Composable () -> Unit,
    checked: Boolean,
    testTag: String,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // PaperRow takes its arguments by position, so their order matters. The row's tag is the
    // switch tag with "row_" in front, for example "row_action_overlay_sleep" for the row and
    // "action_overlay_sleep" for its switch.
    PaperRow(
        title,
        "row_$testTag",
        Modifier,
        subtitle,
        icon,
        trailing,
        null,
        { SketchSwitch(checked, onCheckedChange, testTag) },
    )
}
