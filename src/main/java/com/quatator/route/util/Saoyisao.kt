/*
 * Scans QR codes with the back camera and turns a matching code into a bind request. CameraView
 * binds a CameraX preview and analysis pair and passes each frame with an image to a callback.
 * ScanPage throttles those frames and runs them through the shared ML Kit scanner. For text with
 * the expected URL prefix, it reads mac and sn with extractMacAndSnFromUrl and then calls
 * getWifiPwd, getBindState and bindRouterByMac in turn. On success it stores the text, raises the
 * success dialog state and navigates to "main".
 */
package com.quatator.route.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.quatator.route.LocalNavController
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.setIndexOnce
import com.quatator.route.ui.AppBar
import com.quatator.route.ui.showBindSuccessDialog
import com.quatator.route.ui.tipsText
import kotlinx.coroutines.delay

/**
 * Built once when the file is first loaded and shared by every analyzed frame. Restricting it to
 * QR format means other barcode types found in a frame are never reported to the success listener.
 */
private val barcodeScanner: BarcodeScanner = run {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE) // 识别的格式
            .build()
        BarcodeScanning.getClient(options)

    }
/**
 * A plain top-level var, not Compose state, so writing it does not recompose anything that reads
 * it. Readers see only the value present when they run.
 */
var scanResult =  ""

/**
 * 扫码页每 3 秒调用一次：没有相机权限时扫不了码，提示用户去设置中授予
 */
fun checkCameraPermission(context: Context) {
    // Only checks and never requests the permission. Under ScanPage's loop the toast therefore
    // repeats every three seconds until the permission is granted from settings.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        "请手动前往设置授予相机权限".toast()
    }
}
/**
 * Shows the back camera in a PreviewView and forwards every analysis frame whose image is non-null
 * to onAnalyze. That callback then owns the ImageProxy and must close it, because with
 * KEEP_ONLY_LATEST CameraX delivers no further frame until the current one is closed. The analyzer
 * and binding are set up once in remember, so later recompositions do not rebind or replace
 * onAnalyze. Changing enableTorch switches the torch through a LaunchedEffect keyed on it.
 */
@Composable
fun CameraView(
    enableTorch: Boolean = false,
    onAnalyze: (ImageProxy) -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    // Remembered so that the view given to AndroidView's factory is the same one whose
    // surfaceProvider feeds the Preview.
    val previewView = remember { PreviewView(context) }
    val preview = remember {
        Preview.Builder().build().apply {
            surfaceProvider = previewView.surfaceProvider
        }
    }
    val cameraSelector = remember {
        CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
    }
    // 绑定CameraX
    val cameraProvider = remember { cameraProviderFuture.get() }
    // unbindAll clears anything bound earlier, so preview and analysis become the only use cases
    // bound to this lifecycle owner. The returned Camera is kept for torch control; without a
    // back camera nothing is bound and camera stays null.
    val camera = remember(cameraProvider) {
        if (cameraProvider != null && cameraProvider.hasCamera(cameraSelector)) {
            // KEEP_ONLY_LATEST drops older frames while one is held instead of queueing them. A
            // slow onAnalyze therefore skips frames rather than building a backlog.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // The analyzer runs on the main executor, so onAnalyze and the Compose state writes
            // inside it happen on the main thread.
            imageAnalysis.setAnalyzer(mainExecutor) {
                // A frame without an image is closed here rather than passed on; leaving it open
                // would stall analysis.
                if (it.image == null) {
                    it.close()
                    return@setAnalyzer
                }

               onAnalyze(it)
            }
            cameraProvider.unbindAll()
            // 再次绑定
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageAnalysis
            )
        } else {
            null
        }
    }
    // 资源释放
    DisposableEffect(Unit) {
        // When CameraView leaves composition, all use cases on the process-wide provider are
        // unbound, stopping both preview and analysis.
        onDispose {
            cameraProvider?.unbindAll()
        }
    }

    // 开启、关闭闪光灯
    LaunchedEffect(enableTorch) {
        // Without a bound back camera, toggling the torch has no effect.
        if (camera == null) return@LaunchedEffect

        // 判断闪光灯
        if (camera.cameraInfo.hasFlashUnit()) {
            // On a camera without a flash unit, the request is skipped silently, and the flash
            // icon in ScanPage still flips its own state.
            camera.cameraControl.enableTorch(enableTorch)
        }
    }

    Box {
        // 相机预览视图
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
        )
    }
}
/**
 * Hosts the scan screen: camera preview, title texts, scan frame, torch toggle and a link that
 * asks for fine location permission. Frame handling is gated by isProcessing and a 500 ms gap.
 * isProcessing is set before the network calls and cleared on their failure paths or when mac or
 * sn is missing. A successful bind navigates to "main".
 */
@Composable
fun ScanPage(
) {
    val context = LocalContext.current
    // Keyed on a constant, so the loop starts once when the page enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(true) {
        do{
            checkCameraPermission(context)
            delay(3000)
        } while (true)

    }
    val viewModel: MainViewModel = viewModel()
    var progress by remember { mutableStateOf(0f) }
    var isFlashOn by remember { mutableStateOf(false) }
    // Kept as a MutableState and read through .value so the analyzer lambda, captured once by
    // CameraView, always sees the current flag.
    val isProcessing = remember { mutableStateOf(false) }
    // Starts at 0, so the first frame always passes the time check.
    var lastAnalyzedTime by remember { mutableStateOf(0L) }
    var currentTime by remember { mutableStateOf(0L) }
    val navController = LocalNavController.current
    val infiniteTransition = rememberInfiniteTransition()
    progress = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1500,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Reverse
        )
    ).value
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The onAnalyze lambda from the first composition is the one the analyzer keeps. It still
        // reads current values because lastAnalyzedTime, currentTime and isProcessing delegate to
        // remembered state objects.
        CameraView(
            enableTorch = isFlashOn,
            onAnalyze = { image ->
                currentTime = System.currentTimeMillis()
                // 两次分析间隔不足500ms或正在处理时直接丢弃该帧
                if (currentTime - lastAnalyzedTime < 500 || isProcessing.value) {
                    // Closing the dropped frame lets CameraX deliver the next one.
                    image.close();
                } else {
                    // CameraView already closed frames whose image was null, so this path only
                    // receives frames with an image.
                    val inputImage = InputImage.fromMediaImage(image.image!!, image.imageInfo.rotationDegrees)
                    // 处理图片
                    barcodeScanner.process(inputImage)
                        .addOnSuccessListener { barcodes ->
                            barcodes.forEach {
                                // A missing raw value becomes empty and is then skipped by the
                                // length check.
                                val text = it.rawValue ?: ""
                                logD("text : "+text)

                                if(text.length > 0){
                                    // Text without this prefix is ignored and isProcessing stays
                                    // false, so the next frame after the 500 ms gap is scanned
                                    // again.
                                    if(text.startsWith("https://api.router.example")){
                                        // Set before the network calls so later frames are
                                        // dropped. It is cleared by the failure callbacks and when
                                        // mac or sn is missing; on success the page navigates away.
                                        isProcessing.value = true
                                        val (mac, sn) = extractMacAndSnFromUrl(text)
                                        logD("mac  :" + mac)
                                        logD("sn  :" + sn)
                                        if(mac != null && sn != null){
                                           // The first lambda shows the network message and clears
                                           // isProcessing so scanning resumes. The trailing lambda
                                           // carries the binding steps.
                                           viewModel.getWifiPwd(mac,sn,{
                                            toast("扫码失败，请连接加速器网络后重试")
                                               isProcessing.value = false

                                            }
                                            ) {
                                                // The binding steps run only on API 29 and later. A
                                                // business VIP gets a message, and the return leaves
                                                // only this lambda.
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                                    if(isBusiness.value){ //如果是商业VIP
                                                       toast("商业版VIP用户无法绑定个人设备")
                                                        return@getWifiPwd
                                                    }
                                                    // getBindState's trailing lambda starts the bind.
                                                    // The error callback shows the error and clears
                                                    // isProcessing, and the success callback finishes
                                                    // the flow.
                                                    viewModel.getBindState(mac){
                                                        viewModel.bindRouterByMac(
                                                            1000, mac,sn,{
                                                                error -> toast("绑定失败: $error")
                                                                isProcessing.value = false
                                                            },{
                                                                // scanResult is written only after binding succeeds,
                                                                // so it holds the last successfully bound QR text.
                                                                scanResult =  text
                                                                tipsText.value = "绑定成功"
                                                                showBindSuccessDialog.value = true
                                                                setIndexOnce = false
                                                                // popUpTo "main" inclusive removes the existing
                                                                // "main" entry and everything above it, including
                                                                // this page, before a fresh "main" is pushed.
                                                                navController.navigate("main") {
                                                                    launchSingleTop = true
                                                                    popUpTo("main") { inclusive = true } // 当前页面从堆栈移除
                                                                }
                                                            }
                                                        )
                                                    }

                                                }
                                            }

                                        } else {
                                            isProcessing.value = false
                                        }

                                        // Logged for every barcode with the prefix, whether or not
                                        // mac and sn were found.
                                        logD("result  : " + it.rawValue)
                                    }

                                }
                            }
                        }
                        .addOnFailureListener {
                            // Only logs. isProcessing is set solely inside the success listener,
                            // so a failed scan leaves it false and later frames are still tried.
                            logD("addOnFailureListener ")

                        }.addOnCompleteListener {
                            //记得要进行关闭
                           image.close()
                        }
                    // Stamped when scanning starts, not when it ends. For example, if a frame is
                    // accepted at 1000 ms, one at 1300 ms is dropped and one at 1520 ms is
                    // accepted, provided isProcessing is still false.
                    lastAnalyzedTime = currentTime
                }
            }
        )

        // Navigation Bar and Scan Area
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Custom Navigation Bar
            AppBar(
                title = "",
                color = Color.Transparent,
                iconColor = Color.White,

            )
            Spacer(Modifier.height(24.dp))

            // Title text
            Text(
                text = "绑定烬加速盒",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.W500
            )

            // Subtitle text
            Spacer(Modifier.height(12.dp))
            Text(
                text = "请将烬加速盒背面的二维码，放于框\n内进行扫描",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.W400
            )
            // Scan Area Image
            Image(
                painter = painterResource(id = R.mipmap.ic_scan_zone),
                contentDescription = "",
                modifier = Modifier
                    .padding(top = 70.dp)
                    .size(250.dp, 240.dp),
                contentScale = ContentScale.FillBounds
            )

            // Flash Light Control
            Image(
                painter = painterResource(id = R.mipmap.ic_light),
                contentDescription = "",
                modifier = Modifier
                    .padding(top = 70.dp, bottom = 90.dp)
                    .size(54.dp)
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ) { isFlashOn = !isFlashOn },
                contentScale = ContentScale.FillBounds
            )
            // Registered during composition, as the Activity Result API requires. When the
            // permission is granted and the user is logged in, this page is popped before
            // ConnectingPage opens. Otherwise LoginScreen is pushed on top and the scan page stays
            // beneath it.
            val launcher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission()
            ) { isGranted ->
                if (isGranted) {
                    logD("定位权限已授予")
                    if(MainActivity.isLogin.value){
                        navController.popBackStack() // 移除当前页面
                        navController.navigate("ConnectingPage"){
                            launchSingleTop = true
                        }

                    } else {
                        navController.navigate("LoginScreen"){
                            launchSingleTop = true
                        }
                    }
                } else {
                   logD("定位权限被拒绝")
                }
            }
            Text(
                text = "连接WIFI进行绑定",
                color = Color(0xFF2777FE),
                modifier = Modifier.clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() }
                ) {

                    // Each tap launches the request. If the permission is already granted, the
                    // contract reports granted without showing a dialog, so the navigation above
                    // runs directly.
                    launcher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.W400
            )
        }
    }
}

/**
 * Reads the mac and sn query parameters independently, so either can be null while the other is
 * set. getQueryParameter returns decoded values, for example "mac=AA%3ABB" gives "AA:BB". A
 * repeated key yields its first value.
 */
fun extractMacAndSnFromUrl(url: String): Pair<String?, String?> {
    var mac: String? = null
    var sn: String? = null

    // Uri.parse does not validate. For an opaque URI such as "mailto:x", getQueryParameter throws,
    // which is caught here, and the result is (null, null).
    try {
        val uri = Uri.parse(url)

        // 提取 mac 参数
        mac = uri.getQueryParameter("mac")

        // 提取 sn 参数
        sn = uri.getQueryParameter("sn")
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // The caller treats either null as unusable and resets isProcessing.
    return Pair(mac, sn)
}
