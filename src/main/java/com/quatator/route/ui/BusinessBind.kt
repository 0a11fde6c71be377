/*
 * Composes three screens for the selected router: a device list with multi-select bind, unbind and
 * PDF export, a list of new unbound devices to bind, and a grid of bound devices' QR tickets. Each
 * screen derives the router mac, and a LaunchedEffect keyed on it refreshes clientListToBind
 * through BindViewModel and, where tickets appear, ticketQrText. Bind requests carry bindings and
 * unbind requests carry ids. PDF export shares three state holders with TicketPdfPages, which
 * draws the queued chunks one at a time beneath the visible content and captures each. After the
 * last chunk it writes one PDF and resets the state.
 */
package com.quatator.route.ui

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.os.Environment
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.App
import com.quatator.route.BindViewModel
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.UserRepository
import com.quatator.route.chooseRouterIndex
import com.quatator.route.mode.BindClientReq
import com.quatator.route.mode.ClientData
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.JumpTo
import com.quatator.route.util.UserInfo
import com.quatator.route.util.checkResultCS
import com.quatator.route.util.toast
import dev.shreyaspatil.capturable.controller.capturable
import dev.shreyaspatil.capturable.controller.rememberCaptureController
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// 商户设备：绑定/解绑终端、新设备、二维码票据（保存相册、导出PDF）

/**
 * 当前首页所选路由器的 mac
 */
private fun currentRouteMac(model: MainViewModel): String =
    chooseRouter.value?.route_mac ?: model.routerList.value.getOrNull(chooseRouterIndex)?.route_mac ?: ""

/**
 * 取路由器二维码内容（sn 取自当前连接的路由器）
 */
private suspend fun loadTicketQrText(routeMac: String) {
    // The serial comes from the connected router and falls back to an empty string when none is
    // connected; whatever data the block receives is stored with toString, and null data sets
    // ticketQrText to an empty string.
    UserRepository().getQrCode(routeMac, connectionRouterInfo.value?.sn ?: "").checkResultCS { data ->
        ticketQrText.value = data?.toString() ?: ""
    }
}

/**
 * 每页一张图写成 PDF
 */
private fun saveTicketPagesToPdf(pages: List<ImageBitmap>): File {
    // The document holds native resources, so it is closed after writing; each page is finished
    // before the next startPage because PdfDocument allows only one open page at a time.
    val pdf = PdfDocument()
    // Page numbers start at 1 from the list index; the 360×510 dp capture is stretched into the
    // full 595×842 rect, and since 360/510≈0.706 and 595/842≈0.707 the distortion is slight.
    pages.forEachIndexed { index, page ->
        val pdfPage = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
        // 截图是硬件位图，PDF 画布只能画软件位图
        pdfPage.canvas.drawBitmap(page.asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false), null, Rect(0, 0, 595, 842), null)
        pdf.finishPage(pdfPage)
    }
    // The timestamp suffix gives each export its own file name in the app's documents directory,
    // so earlier exports are not overwritten unless two land in the same millisecond.
    val file = File(App.CONTEXT.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "二维码_${System.currentTimeMillis()}.pdf")
    // use closes the output stream even when writeTo throws, and the exception propagates to the
    // runCatching in TicketPdfPages.
    file.outputStream().use { pdf.writeTo(it) }
    pdf.close()
    return file
}

/**
 * 底部按钮
 */
@Composable
private fun BusinessBindButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Height is fixed at 44 dp while width comes from the caller's modifier, which is how the row
    // buttons share space by weight.
    Box(
        modifier = modifier
            .height(44.dp)
            .background(startBtnBg, RoundedCornerShape(8.dp))
            .clickable(remember { MutableInteractionSource() }, null) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = 16.sp)
    }
}

/**
 * 导出中的票据页：每页 4 张，逐页截图后写成 PDF。画在页面内容之下，不可见
 */
@Composable
private fun TicketPdfPages(
    chunksToProcess: SnapshotStateList<List<ClientData>>,
    isProcessingPdf: MutableState<Boolean>,
    currentChunkIndex: MutableState<Int>
) {
    // Returns before any remember call while idle, so when an export ends the controller, page
    // list and drawnIndex are dropped and the next export starts fresh.
    if (!isProcessingPdf.value || chunksToProcess.isEmpty()) return
    val pageController = rememberCaptureController()
    // Captures accumulate here in chunk order across the index changes of one export; a plain list
    // suffices because composition never reads it.
    val pages = remember { mutableListOf<ImageBitmap>() }
    // currentChunkIndex must point inside chunksToProcess; the effect below raises it only while
    // it is below lastIndex.
    val chunk = chunksToProcess[currentChunkIndex.value]
    // 已画出的页序号：截图要等这一页真正画出来
    val drawnIndex = remember { mutableStateOf(-1) }
    // The box sits behind the screen's opaque column, so it is still composed and drawn, which
    // capturing needs, without being seen.
    Box(
        modifier = Modifier
            .size(360.dp, 510.dp)
            .capturable(pageController)
            .drawBehind { drawnIndex.value = currentChunkIndex.value }
            .background(Color.White)
            .padding(16.dp)
    ) {
        // Two fixed columns, so a chunk of four items fills a 2×2 page.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each cell reuses the item content builder, invoking the returned lambda with this
            // grid item scope and the index.
            items(chunk.size) { index ->
                BindDeviceListItemContent(chunk).invoke(this, index)
            }
        }
    }
    // Keyed on the index, so every advance cancels this run and starts a new one for the next
    // chunk; the first run starts at whatever index the caller set.
    LaunchedEffect(currentChunkIndex.value) {
        // 等这一页画出来再截图
        snapshotFlow { drawnIndex.value }.first { it == currentChunkIndex.value }
        // Awaiting the deferred capture suspends until the bitmap is ready, then it is appended,
        // keeping pages in chunk order.
        pages.add(pageController.captureAsync().await())
        // Example with three chunks: after indices 0 and 1 the index is raised and the effect
        // restarts; at index 2, the lastIndex, the three captures are written as a three-page PDF.
        if (currentChunkIndex.value < chunksToProcess.lastIndex) {
            currentChunkIndex.value += 1
        } else {
            // Any exception from writing is caught, so the state below is reset whether the export
            // succeeded or not.
            runCatching { saveTicketPagesToPdf(pages) }
                .onSuccess { file ->
                    UserInfo.savedPdfClientIds = UserInfo.savedPdfClientIds + chunksToProcess.flatten().map { it.id.toString() }
                    toast("PDF已保存：${file.path}")
                }
                .onFailure { it.message?.toast() }
            // Emptying the queue and clearing isProcessingPdf makes the next composition return
            // early, which removes this composable's remembered state.
            pages.clear()
            chunksToProcess.clear()
            isProcessingPdf.value = false
        }
    }
}

/**
 * 绑定设备：选择终端绑定/解绑，选中的终端二维码导出 PDF
 */
@Composable
fun BindDeviceListScreen() {
    val model: MainViewModel = viewModel()
    val bindViewModel: BindViewModel = viewModel()
    // Recomputed on each recomposition; when the chosen router changes, the keyed effect below
    // reloads the clients and ticket text.
    val routeMac = currentRouteMac(model)
    // Selection and export state survive recomposition but not leaving the screen; selectedClients
    // holds ClientData objects, so membership is decided by equality.
    val selectedClients = remember { mutableStateListOf<ClientData>() }
    val isSelectionMode = remember { mutableStateOf(false) }
    val chunksToProcess = remember { mutableStateListOf<List<ClientData>>() }
    val isProcessingPdf = remember { mutableStateOf(false) }
    val currentChunkIndex = remember { mutableStateOf(0) }
    // Runs once per router mac; the callback passed to updateClientList is empty.
    LaunchedEffect(routeMac) {
        bindViewModel.updateClientList(routeMac) {}
        loadTicketQrText(routeMac)
    }
    // A copy taken on each recomposition, so the count and the list below agree within one pass.
    val list = clientListToBind.toList()
    Box(modifier = Modifier.fillMaxSize()) {
        // Placed first in the Box, so the full-size column drawn after it covers the export pages.
        TicketPdfPages(chunksToProcess, isProcessingPdf, currentChunkIndex)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(loginBgBrush)
        ) {
            AppBar(
                title = "绑定设备",
                color = Color.Transparent,
                actions = BusinessBindSlots.businessBindActions
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "设备列表 (${list.size})", color = titleBlack, fontSize = 16.sp, fontWeight = FontWeight.W500)
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "新设备",
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .clickable(remember { MutableInteractionSource() }, null) { JumpTo("BindNewDeviceListScreen") },
                    color = Color(0xFF2777FE),
                    fontSize = 14.sp
                )
                Text(
                    text = "二维码",
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .clickable(remember { MutableInteractionSource() }, null) { JumpTo("All2DCodePage") },
                    color = Color(0xFF2777FE),
                    fontSize = 14.sp
                )
                Text(
                    text = if (isSelectionMode.value) "取消" else "选择",
                    modifier = Modifier.clickable(remember { MutableInteractionSource() }, null) {
                        // Toggling either way empties the selection, so entering and cancelling
                        // both start with nothing selected.
                        isSelectionMode.value = !isSelectionMode.value
                        selectedClients.clear()
                    },
                    color = Color(0xFF2777FE),
                    fontSize = 14.sp
                )
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // DeviceListItemContent receives the whole list plus the selection state and
                // returns the content for one index, invoked with this item scope.
                items(list.size) { index ->
                    DeviceListItemContent(list, selectedClients, isSelectionMode).invoke(this, index)
                }
            }
            if (isSelectionMode.value) {
                Row(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    BusinessBindButton("绑定", Modifier.weight(1f)) {
                        // binding != true counts both false and null as unbound; selecting one
                        // bound and two unbound devices sends only the two.
                        val toBind = selectedClients.filter { it.binding != true }
                        if (toBind.isEmpty()) {
                            "请选择未绑定的设备".toast()
                            return@BusinessBindButton
                        }
                        // On completion the selection is cleared and selection mode is left.
                        bindViewModel.bindOrUnbind(bindRequest(toBind, routeMac), routeMac) {
                            selectedClients.clear()
                            isSelectionMode.value = false
                        }
                    }
                    BusinessBindButton("解绑", Modifier.weight(1f)) {
                        // Only clients whose binding is exactly true are unbound, so a null
                        // binding is skipped here but included by the bind button.
                        val toUnbind = selectedClients.filter { it.binding == true }
                        if (toUnbind.isEmpty()) {
                            "请选择已绑定的设备".toast()
                            return@BusinessBindButton
                        }
                        // Unbind sends only ids with bindings null, the reverse of what
                        // bindRequest builds.
                        bindViewModel.bindOrUnbind(
                            BindClientReq(bindings = null, ids = toUnbind.map { it.id }, route_mac = routeMac),
                            routeMac
                        ) {
                            selectedClients.clear()
                            isSelectionMode.value = false
                        }
                    }
                    BusinessBindButton("导出PDF", Modifier.weight(1f)) {
                        // Passes the live selection and the export state holders; TicketPdfPages
                        // starts once chunksToProcess is non-empty and isProcessingPdf is true.
                        saveSelectedClientChunks(selectedClients, chunksToProcess, isProcessingPdf, currentChunkIndex)
                    }
                }
            }
        }
    }
}

/** 绑定 [clients] 到路由器 [routeMac] 的请求 */
private fun bindRequest(clients: List<ClientData>, routeMac: String) = BindClientReq(
    bindings = clients.map { BindClientReq.Binding(it.hostname, it.`interface`, it.ip, it.mac, it.os) },
    ids = null,
    route_mac = routeMac
)

/**
 * 新设备：7 天内新增的未绑定终端，选中后绑定
 */
@Composable
fun BindNewDeviceListScreen() {
    val model: MainViewModel = viewModel()
    val bindViewModel: BindViewModel = viewModel()
    val routeMac = currentRouteMac(model)
    val selectedClients = remember { mutableStateListOf<ClientData>() }
    // Only the client list is refreshed here; ticketQrText is not loaded on this screen.
    LaunchedEffect(routeMac) {
        bindViewModel.updateClientList(routeMac) {}
    }
    // Unlike the bind filter on the device list, a null binding is excluded: only clients with
    // binding exactly false that isAddedWithinWeek accepts are shown.
    val list = clientListToBind.filter { it.binding == false && it.isAddedWithinWeek() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBgBrush)
    ) {
        AppBar(title = "新设备", color = Color.Transparent)
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(list.size) { index ->
                NewDeviceListItemContent(list, selectedClients).invoke(this, index)
            }
        }
        // Sits outside any Row, so its own modifier sets its full width and its inset above the
        // navigation bar.
        BusinessBindButton(
            "绑定",
            Modifier
                .navigationBarsPadding()
                .padding(16.dp)
                .fillMaxWidth()
        ) {
            if (selectedClients.isEmpty()) {
                "请选择设备".toast()
                return@BusinessBindButton
            }
            // bindRequest maps the selection at once, so clearing it in the callback does not
            // change the request already built.
            bindViewModel.bindOrUnbind(bindRequest(selectedClients, routeMac), routeMac) {
                selectedClients.clear()
            }
        }
    }
}

/**
 * 所有二维码：已绑定终端的票据，点击编辑/保存，全部（或仅 7 天内新增）导出 PDF
 */
@Composable
fun All2DCodePage() {
    val model: MainViewModel = viewModel()
    val bindViewModel: BindViewModel = viewModel()
    val routeMac = currentRouteMac(model)
    // The scope belongs to this composition, so a sheet coroutine launched from it is cancelled
    // when the page leaves composition.
    val scope = rememberCoroutineScope()
    val chunksToProcess = remember { mutableStateListOf<List<ClientData>>() }
    val isProcessingPdf = remember { mutableStateOf(false) }
    val currentChunkIndex = remember { mutableStateOf(0) }
    // Defaults to exporting all bound devices; the checkbox row below toggles it.
    val chooseOnlyDownloadNew = remember { mutableStateOf(false) }
    LaunchedEffect(routeMac) {
        bindViewModel.updateClientList(routeMac) {}
        loadTicketQrText(routeMac)
    }
    // The grid is driven by ids of bound clients only; the click handler looks the client up again
    // by id.
    val ids = clientListToBind.filter { it.binding == true }.map { it.id }
    Box(modifier = Modifier.fillMaxSize()) {
        TicketPdfPages(chunksToProcess, isProcessingPdf, currentChunkIndex)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(loginBgBrush)
        ) {
            AppBar(title = "二维码", color = Color.Transparent)
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(ids.size) { index ->
                    Box(modifier = Modifier.clickable(remember { MutableInteractionSource() }, null) {
                        // 打开二维码编辑弹窗
                        codeEditClient.value = clientListToBind.firstOrNull { it.id == ids[index] }
                        // The block returned by ShowCodeEditSheet is invoked inside the launched
                        // coroutine, with that coroutine's scope as its argument.
                        scope.launch { ShowCodeEditSheet().invoke(this) }
                    }) {
                        // this@items passes the grid item scope rather than the Box scope, because
                        // the item content is built for the grid item scope.
                        All2DCodeItemContent(ids).invoke(this@items, index)
                    }
                }
            }
            Row(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(remember { MutableInteractionSource() }, null) {
                            chooseOnlyDownloadNew.value = !chooseOnlyDownloadNew.value
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon mirrors the toggle, showing ic_choose when only new devices are to
                    // be exported.
                    Image(
                        painter = painterResource(id = if (chooseOnlyDownloadNew.value) R.mipmap.ic_choose else R.mipmap.ic_unchoose),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(16.dp)
                    )
                    Text(text = "仅下载7天内新增", color = Color(0xFF737373), fontSize = 12.sp)
                }
                BusinessBindButton("导出PDF", Modifier.weight(1f)) {
                    // The flag is passed as state along with the export holders, so
                    // chooseClientsForPdf reads its value when the button is clicked.
                    chooseClientsForPdf(chunksToProcess, isProcessingPdf, currentChunkIndex, chooseOnlyDownloadNew)
                }
            }
        }
    }
}
