/*
 * Shows a full-screen dialog that gets a share code either from the live back camera or from a
 * photo chosen in the system photo picker. It hands the first code that parses successfully to the
 * caller. Both paths decode raw text through QrCodeSupport and run it through
 * ShareCode.parseQrOrCode. They then compete on one shared AtomicBoolean, so onCodeScanned fires
 * at most once per overlay instance. Camera permission is checked on entry and requested
 * automatically once; without it, the viewfinder area offers a shortcut to the app's settings
 * page. CameraQrPreview binds preview and analysis to the lifecycle and posts decoded strings to
 * the main thread, while ScannerCornerFrame draws the framing corners on top.
 */
package com.cyvador.bubbook.ui.babies

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.sync.ShareCode
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 扫码层：在 app 内开相机扫二维码，或从相册选一张二维码图片。
 *
 * 相机用 CameraX Preview + ImageAnalysis 取 Y 平面灰度 + [QrCodeSupport.decodeQrFromYuv] 解码，
 * 取景框画四角定位框。相册用 [ActivityResultContracts.PickVisualMedia] 走系统 Photo Picker，
 * 读出图片后离线解码 QR。解码出的原串经 `ShareCode.parseQrOrCode()` 解析，
 * 解析成功的码交给 [onCodeScanned]——相机/相册这两条入口都在此收口去重。
 */
@Composable
fun QrScanOverlay(
    onCodeScanned: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val palette = LocalAppPalette.current
    val scope = rememberCoroutineScope()
    // Both messages are read here because stringResource is composable and cannot be called from
    // the picker result callback or the camera callback that use them.
    val invalidQrText = stringResource(R.string.join_scan_invalid)
    val albumFailText = stringResource(R.string.join_scan_album_failed)

    // 权限态：进入即查；首次未授权主动拉授权框，拒绝后给"去设置"快捷
    var hasCameraPermission by remember {
        // Computed when first composed; after that the permission launcher's result and a re-check
        // on each resume change it, and a change to true swaps the denied panel for the camera preview.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Guards the automatic request in the LaunchedEffect below so the system dialog is launched by
    // itself at most once; later requests come only from the retry action.
    var requestedOnce by remember { mutableStateOf(false) }
    // Null hides the red error line; the album button resets it to null before each pick.
    var scanError by remember { mutableStateOf<String?>(null) }
    // 相机是连续流，会反复回调；相册/相机都靠这层守门，只回调一次。
    val resolved = remember { AtomicBoolean(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasCameraPermission = granted }
    // 系统 Photo Picker：纯选图，不申请存储权限
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Decoding runs on the IO dispatcher; the result comes back on the composition's scope, so
        // the state writes to scanError happen off the IO thread.
        scope.launch {
            val decoded = withContext(Dispatchers.IO) {
                // IOException and SecurityException become null so they end in the album failure
                // message; any other exception is not caught here.
                try {
                    QrCodeSupport.decodeQrFromUri(context, uri)
                } catch (e: IOException) {
                    AppLog.w("QrScan", "相册照片读不到", e)
                    null
                } catch (e: SecurityException) {
                    AppLog.w("QrScan", "相册照片无权读取", e)
                    null
                }
            }
            // A null decode skips parsing; parseQrOrCode returning null means the text is not a
            // recognized share code.
            val code = decoded?.let { ShareCode.parseQrOrCode(it) }
            // compareAndSet flips resolved from false to true atomically, so only the first
            // success across the album and camera paths reaches onCodeScanned.
            if (code != null && resolved.compareAndSet(false, true)) {
                onCodeScanned(code)
            } else {
                // Reached when the image could not be read or decoded, when the text did not
                // parse, or when resolved was already set.
                scanError = albumFailText
            }
        }
    }

    // Keyed on Unit, so it runs once when the overlay enters composition, after the launcher above
    // is registered.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission && !requestedOnce) {
            requestedOnce = true
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasCameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // usePlatformDefaultWidth=false + decorFitsSystemWindows=false：让 Column 的
    // navigationBarsPadding()/statusBarsPadding 能读到真实系统栏 inset。
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The weighted viewfinder box takes whatever height is left after the page bar, error
        // line, hint, album button and bottom spacer.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 页头：关闭按钮 + 标题
            PageBar(
                title = stringResource(R.string.join_scan_qr),
                nav = PageNav.Close,
                onNav = onDismiss,
                navTestTag = "action_scan_close"
            )

            // 取景区：深色相机底 + 四角定位框（见 ScannerCornerFrame）
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF1C1B2E)),
                contentAlignment = Alignment.Center
            ) {
                if (hasCameraPermission) {
                    CameraQrPreview(
                        lifecycleOwner = lifecycleOwner,
                        onCodeScanned = { decoded ->
                            val code = ShareCode.parseQrOrCode(decoded)
                            if (code != null) {
                                // The camera keeps delivering the same QR on every decoded frame;
                                // after the first compareAndSet succeeds, the repeats are dropped
                                // here.
                                if (resolved.compareAndSet(false, true)) onCodeScanned(code)
                            } else {
                                // Set on every frame that decodes a QR that is not a share code,
                                // so the message keeps showing while such a code stays in view.
                                scanError = invalidQrText
                            }
                        }
                    )
                    // 四角定位框：强调色四角短边，中部镂空看清扫码区
                    ScannerCornerFrame(
                        color = palette.accent,
                        modifier = Modifier.size(220.dp)
                    )
                } else {
                    // 权限未授予 / 已拒绝
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(R.string.join_scan_camera_denied),
                            color = Color(0xFFF6EFE3),
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                        val retryText = stringResource(R.string.join_scan_retry_permission)
                        TextAction(
                            text = retryText,
                            onClick = {
                                // 优先打开应用详情设置页，打不开再直接请求相机权限
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    // The package-scheme URI points the details-settings intent at
                                    // this app's own page.
                                    data = Uri.fromParts("package", context.packageName, null)
                                }
                                runCatching { context.startActivity(intent) }
                                    .onFailure { permissionLauncher.launch(Manifest.permission.CAMERA) }
                            },
                            testTag = "action_scan_allow_camera",
                            tone = TextTone.Go
                        )
                    }
                }
            }

            // 解码错误提示（QR 格式不对 / 相册图未识别）
            scanError?.let { msg ->
                Text(
                    text = msg,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .testTag("scan_error"),
                    color = palette.danger,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }

            // 提示行
            Text(
                text = stringResource(R.string.join_scan_hint),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                color = palette.ink2,
                fontSize = 13.5.sp,
                textAlign = TextAlign.Center
            )

            // 从相册选
            Spacer(Modifier.height(12.dp))
            SketchPrimaryButton(
                text = stringResource(R.string.join_scan_album),
                onClick = {
                    scanError = null
                    pickPhoto.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                testTag = "action_scan_album",
                icon = LucideIcons.image,
                enabled = true
            )

            Spacer(Modifier.height(18.dp))
        }
    }
}

/**
 * 相机实时预览 + ImageAnalysis 抽帧解码。
 *
 * 单线程 executor 跑 analyzer，避免主线程阻塞；解码命中即回主线程 [onCodeScanned]，
 * 由上层 resolved CAS 守门去重（不在此处停 analysis）。
 */
@Composable
private fun CameraQrPreview(
    lifecycleOwner: LifecycleOwner,
    onCodeScanned: (String) -> Unit
) {
    val context = LocalContext.current
    // Remembered per context so that AndroidView and Preview.setSurfaceProvider share the same
    // view instance.
    val previewView = remember(context) { PreviewView(context) }
    // A single thread means frames are analyzed one at a time, off the main thread; it is shut
    // down in onDispose below.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }

    // Keyed on lifecycleOwner and previewView: if either changes, the old binding is disposed and
    // a new one is set up.
    DisposableEffect(lifecycleOwner, previewView) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        var disposed = false
        // The listener runs on the main executor once the provider future completes; if get fails,
        // binding is abandoned and the box stays dark.
        providerFuture.addListener({
            if (disposed) return@addListener
            val provider = runCatching { providerFuture.get() }.getOrNull() ?: return@addListener
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .apply {
                    setAnalyzer(analysisExecutor) { imageProxy ->
                        try {
                            // Only the luminance plane is passed on, sized by the frame's own
                            // width and height; QR modules are told apart by brightness alone.
                            val yuv = QrCodeSupport.extractYPlaneBytes(imageProxy)
                            val decoded = QrCodeSupport.decodeQrFromYuv(
                                yuv, imageProxy.width, imageProxy.height
                            )
                            // Null or blank results are ignored, so empty frames cause no callback
                            // and no error.
                            if (!decoded.isNullOrBlank()) {
                                // The analyzer runs on the executor thread; post moves the
                                // callback to the main thread, where the caller touches Compose
                                // state.
                                previewView.post { onCodeScanned(decoded) }
                            }
                        } finally {
                            // Closing in finally releases the frame even if decoding throws;
                            // CameraX delivers no further frames until the current one is closed.
                            imageProxy.close()
                        }
                    }
                }
            runCatching {
                // The process-wide provider may still hold earlier use cases, so they are cleared
                // before binding; a failed bind is swallowed and leaves the preview empty.
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }
        }, mainExecutor)

        onDispose {
            disposed = true
            runCatching {
                // The isDone check keeps get from blocking the main thread when disposal happens
                // before the provider is ready.
                if (providerFuture.isDone) providerFuture.get().unbindAll()
            }
            // After shutdown the executor accepts no new analyzer tasks.
            analysisExecutor.shutdown()
        }
    }

    // factory just returns the remembered view, so the view receiving camera frames is the one on
    // screen.
    AndroidView(
        factory = { previewView },
        modifier = Modifier.fillMaxSize()
    )
}

/** 取景框四角定位线（L 形短边），镂空中部扫码区。 */
@Composable
private fun ScannerCornerFrame(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Each arm is 16% of the shorter side; for example, a 500×500 px canvas gets 80 px arms,
        // leaving the middle 340 px of each edge undrawn.
        val arm = size.minDimension * 0.16f
        val stroke = 4.dp.toPx()
        val w = size.width
        val h = size.height
        // Each entry pairs a corner point with two endpoints: first the one along the horizontal
        // edge, then the one along the vertical edge.
        val corners = listOf(
            Offset(0f, 0f) to (Offset(arm, 0f) to Offset(0f, arm)),
            Offset(w, 0f) to (Offset(w - arm, 0f) to Offset(w, arm)),
            Offset(0f, h) to (Offset(arm, h) to Offset(0f, h - arm)),
            Offset(w, h) to (Offset(w - arm, h) to Offset(w, h - arm))
        )
        // Two round-capped lines per corner, eight in all, each drawn from the corner point out to
        // an endpoint.
        corners.forEach { (origin, pair) ->
            drawLine(color, origin, pair.first, strokeWidth = stroke, cap = StrokeCap.Round)
            drawLine(color, origin, pair.second, strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}
