/*
 * Builds the Compose pieces of the device-binding screens: a ticket whose QR image is generated
 * from the shared ticketQrText state, and device cards that all lay out through one private row
 * composable with a trailing slot supplied by the caller. QrTicketItem reads ticketQrText during
 * composition, so writing that state anywhere redraws the ticket, and the QR bitmap is rebuilt
 * only when the text changes. saveBitmapToGallery writes any ImageBitmap into MediaStore as a PNG
 * through the application context. It throws IOException when the store gives back no entry or no
 * stream.
 */
package com.quatator.route.ui

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quatator.route.App
import com.quatator.route.R
import com.quatator.route.mode.ClientData
import com.quatator.route.ui.theme.titleBlack
import java.io.IOException

// 商户设备的卡片与二维码票据，以及保存图片到相册

/**
 * 票据上二维码的内容：路由器的 qr_code
 */
internal val ticketQrText = mutableStateOf("")

/**
 * 文本生成二维码图片
 */
private fun qrCodeBitmap(text: String, size: Int = 512): ImageBitmap {
    // QRCodeWriter returns a size×size BitMatrix in which a true cell is a dark module. The
    // encoder rejects empty text, which is why QrTicketItem only calls this with a non-empty
    // string.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Pixels are stored row by row, so index `it` maps to column it % size and row it / size.
    // Example with size 512: index 1025 is column 1, row 2, and it becomes black when that cell is
    // set.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    // Builds an ARGB_8888 bitmap from the colour array, and asImageBitmap wraps it for Compose's
    // Image.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/**
 * 保存图片到相册
 */
fun ImageBitmap.saveBitmapToGallery() {
    // The display name includes the current time in milliseconds, so repeated saves get distinct
    // file names.
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "qrcode_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH only exists from Android Q on. Older versions leave the file's
            // placement to the default images collection.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
    }
    val resolver = App.CONTEXT.contentResolver
    // insert gives null when the provider cannot create the row, and that case becomes an
    // IOException for the caller.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("保存失败")
    // use closes the stream after compress, and a null stream also raises IOException. PNG is
    // lossless, so the quality value 100 has no effect.
    resolver.openOutputStream(uri)?.use {
        asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
    } ?: throw IOException("保存失败")
}

/**
 * 二维码票据：终端名称、mac 与路由器二维码
 */
@Composable
fun QrTicketItem(clientData: ClientData) {
    // Reading .value here subscribes this composable to ticketQrText, so a new code redraws the
    // ticket.
    val qrText = ticketQrText.value
    // Keyed on the text, so the 512-pixel bitmap is regenerated only when the text changes. Empty
    // text yields null and skips encoding.
    val qrImage = remember(qrText) { if (qrText.isNotEmpty()) qrCodeBitmap(qrText) else null }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (qrImage != null) {
            Image(bitmap = qrImage, contentDescription = "", modifier = Modifier.size(120.dp))
        } else {
            // A blank box of the same 120dp keeps the ticket the same height while no code is set.
            Spacer(modifier = Modifier.size(120.dp))
        }
        // Any hostname containing "unknown" falls back to the os string. Example: hostname
        // "unknown-pc" shows os instead.
        Text(
            text = if (clientData.hostname.contains("unknown")) clientData.os else clientData.hostname,
            modifier = Modifier.padding(top = 8.dp),
            color = titleBlack,
            fontSize = 14.sp,
            fontWeight = FontWeight.W500,
            maxLines = 1
        )
        Text(text = clientData.mac, color = Color(0xFF737373), fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * 终端卡片：选择模式下点击切换选中
 */
@Composable
fun DeviceItemCard(
    item: ClientData,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) = DeviceCardRow(item, isSelectionMode, isSelected, onClick) {
    // binding is compared with true, so a null value is shown as unbound.
    if (item.binding == true) {
        Image(
            painter = painterResource(id = R.mipmap.ic_link),
            contentDescription = "",
            modifier = Modifier
                .padding(end = 4.dp)
                .size(14.dp)
        )
        Text(text = "已绑定", color = Color(0xFF2777FE), fontSize = 12.sp)
    } else {
        Text(text = "未绑定", color = Color(0xFF737373), fontSize = 12.sp)
    }
}

/**
 * 新设备卡片：点击切换选中
 */
@Composable
fun NewDeviceItemCard(
    item: ClientData,
    isSelected: Boolean,
    onClick: () -> Unit,
) = DeviceCardRow(item, true, isSelected, onClick) {
    // New devices always show the check icon, because true is passed as showCheck. The trailing
    // slot holds only this badge.
    Image(
        painter = painterResource(id = R.mipmap.ic_new),
        contentDescription = "",
        modifier = Modifier.size(width = 28.dp, height = 14.dp)
    )
}

/**
 * 终端卡片的一行：选择框（[showCheck] 时）、名称、IP 与 MAC，右侧为 [trailing]
 */
@Composable
private fun DeviceCardRow(
    item: ClientData,
    showCheck: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit,
) {
    // A tap anywhere on the row calls onClick. The null indication suppresses the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp))
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Outside selection mode no icon is drawn, and the name starts at the row's left padding.
        if (showCheck) {
            Image(
                painter = painterResource(id = if (isSelected) R.mipmap.ic_choose else R.mipmap.ic_unchoose),
                contentDescription = "",
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(20.dp)
            )
        }
        // weight(1f) gives the text column all the width left after the icon and the trailing
        // content, which pushes trailing to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (item.hostname.contains("unknown")) item.os else item.hostname,
                color = titleBlack,
                fontSize = 16.sp,
                fontWeight = FontWeight.W500,
                maxLines = 1
            )
            // IP and MAC share one grey line, separated by two spaces and cut to a single line.
            Text(text = "${item.ip}  ${item.mac}", color = Color(0xFFB6B6B6), fontSize = 12.sp, maxLines = 1)
        }
        // trailing runs in RowScope, so its items sit inline after the text column.
        trailing()
    }
}
