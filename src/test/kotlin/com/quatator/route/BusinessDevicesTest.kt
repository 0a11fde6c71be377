/*
 * Tests a business user's device pages on the jin_b router and the QR tickets they export, with a
 * content provider for MediaStore and a shadow for PdfDocument's natives so saving works under
 * Robolectric. Tests edit the cloud stub's router JSON directly, sign in through openBindDevices,
 * and then wait on that JSON or on the screen. Exported pictures are checked by decoding their QR
 * codes with ZXing; the PDF is parsed back by readPdfPages, which reads only the layout
 * ShadowPdfDocument.nativeWriteTo writes: per page a page object, a content stream and one Flate
 * gray image.
 */
package com.quatator.route

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.DhcpInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.MediaStore
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.quatator.route.base.ApiResult
import com.quatator.route.stubs.Stubs
import com.quatator.route.ui.codeEditClient
import com.quatator.route.util.UserInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * The same MAC as JIN_B_ROUTER, the router every test here is started with.
 */
private const val JIN_B = "A4-5E-60-11-22-02"

/** Job 14: a business user's router devices (bind, rename, new ones) and their QR tickets (gallery, PDF). */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowPdfDocument::class])
class BusinessDevicesTest {
    private val rules = freshAppRule(JIN_B)
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val cloud get() = Stubs.running!!.cloud
    /**
     * A fresh read of the stub's JSON on every access, so waits see the app's changes to binding
     * and hostname.
     */
    private val devices get() = cloud.router(JIN_B)!!.getAsJsonArray("devices").map { it.asJsonObject }
    private fun device(name: String) = devices.first { it.get("hostname").asString == name }
    /**
     * Epoch seconds 30 days back, now − 2 592 000: old enough to fall outside the 7-day new-device
     * list.
     */
    private val monthAgo get() = System.currentTimeMillis() / 1000 - 30 * 86400L
    private fun drawWindow() = app.onAllNodes(isRoot())[0].captureToImage()

    /** Device "Seat-0[n]" joins the router now. */
    private fun addDevice(n: Int) = cloud.router(JIN_B)!!.getAsJsonArray("devices").add(JsonObject().apply {
        addProperty("hostname", "Seat-0$n"); addProperty("id", 9000 + n); addProperty("interface", "eth0"); addProperty("ip", "192.168.9.${10 + n}")
        addProperty("mac", "00-11-22-00-20-0$n"); addProperty("os", "windows"); addProperty("online", true)
        addProperty("binding", false); addProperty("time", System.currentTimeMillis() / 1000)
    })

    /** Phone on the jin_b router's Wi-Fi, signed in as a business user of [limit] devices who has bound it; opens "绑定设备". */
    private fun openBindDevices(phone: String, limit: Int) {
        // The app's statics outlive a test in this JVM: no router polled (its 403 would log out the
        // new user), no ticket opened yet
        allReady.value = false
        codeEditClient.value = null
        // foldRight puts the first address byte in the low bits, the same int layout
        // joinRouterWifi builds little-endian.
        val loopback = InetAddress.getLoopbackAddress().address.foldRight(0) { b, acc -> (acc shl 8) or (b.toInt() and 0xFF) }
        // Only the gateway is set here, to the loopback address, so the app looks for its router
        // there.
        shadowOf(app.activity.applicationContext.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo().apply { gateway = loopback })
        app.passConsent()
        app.signIn(phone, vipDays = 30)
        // Made business with the limit after sign-in, then told to the app by the heart beat below
        // once the router is bound.
        cloud.user(phone)!!.apply { business = true; deviceLimit = limit }
        val repo = UserRepository()
        // Binding through the repository is set-up only; the bind page's own flow is not exercised
        // here.
        runBlocking { repo.bindRoute(JIN_B) }
        refreshHeartbeatInfo((runBlocking { repo.getHeartBeat() } as ApiResult.Success).data)
        app.waitForText("PS5-03") // the main page lists the router's devices
        app.clickText("绑定设备")
    }

    @Test
    fun bindTwoDevicesAndRenameOne() {
        // Aged before the page loads so Xbox-04 never counts as new.
        device("Xbox-04").addProperty("time", monthAgo)
        openBindDevices("13800000121", limit = 2)
        app.clickText("选择")
        app.clickText("Switch-01")
        app.clickText("Switch-02")
        app.clickText("绑定")
        app.waitUntil(15_000) { device("Switch-01").get("binding").asBoolean && device("Switch-02").get("binding").asBoolean }
        // Both the stub and the page must show the two binds, which fill the limit of 2.
        app.waitUntil(15_000) { app.onAllNodesWithText("已绑定").fetchSemanticsNodes().size == 2 }
        // New devices: the unbound ones that joined in the last 7 days
        app.clickText("新设备")
        app.waitUntil(15_000) { app.onAllNodesWithText("Switch-01").fetchSemanticsNodes().isEmpty() }
        app.waitForText("PS5-03")
        // Xbox-04 is a month old and Switch-01 is now bound, so neither is listed.
        listOf("Xbox-04", "Switch-01").forEach { assertTrue(app.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty()) }
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // Rename in the ticket's edit sheet
        app.clickText("二维码")
        app.clickText("Switch-02")
        app.waitForText("编辑设备名称")
        app.onNode(hasSetTextAction()).performTextReplacement("前台-02")
        app.clickText("保存")
        app.waitUntil(15_000) { devices.any { it.get("hostname").asString == "前台-02" } }
        // the page's ticket takes the new name (the edit field holds it too)
        app.waitUntil(15_000) { app.onAllNodes(hasText("前台-02") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.screenshot("business-rename.png")
    }

    @Test
    fun unbindAndBindFromOneSelection() {
        // Bound on the stub before sign-in, so the page opens with them already bound.
        listOf("Switch-01", "Switch-02").forEach { device(it).addProperty("binding", true) }
        openBindDevices("13800000123", limit = 2)
        // Each button takes only its kind from the selection: 解绑 the bound, 绑定 the unbound
        app.clickText("选择")
        app.clickText("Switch-01")
        app.clickText("PS5-03")
        app.clickText("解绑")
        app.waitUntil(15_000) { !device("Switch-01").get("binding").asBoolean }
        app.clickText("选择")
        app.clickText("Switch-02")
        app.clickText("PS5-03")
        app.clickText("绑定")
        app.waitUntil(15_000) { device("PS5-03").get("binding").asBoolean }
        // Unbinding Switch-01 freed one of the 2 slots, which PS5-03 then takes; Xbox-04 is never
        // touched.
        assertEquals(listOf(false, true, true, false), listOf("Switch-01", "Switch-02", "PS5-03", "Xbox-04").map { device(it).get("binding").asBoolean })
    }

    @Test
    fun newDeviceTipLeadsToBindingIt() {
        openBindDevices("13800000124", limit = 2)
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // Switching router cards shows another router's devices (online at its own place), none of them new
        bindForSetup(Stubs.JIN_ROUTER)
        cloud.setOnline(Stubs.JIN_ROUTER, true)
        for ((card, device) in listOf("jin-JAX3000C" to "PS5-Living", "jin_b" to "PS5-03")) {
            app.clickText(card)
            app.waitForText(device)
            app.waitForIdle()
            assertTrue(app.onAllNodesWithText("去整理").fetchSemanticsNodes().isEmpty())
        }
        // A device joins the router while the main page watches it
        addDevice(7)
        app.clickText("去整理")
        app.clickText("Seat-07")
        app.clickText("绑定")
        app.waitUntil(15_000) { device("Seat-07").get("binding").asBoolean }
        app.waitUntil(15_000) { app.onAllNodesWithText("Seat-07").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun ticketsToGalleryAndPdf() {
        addDevice(5)
        addDevice(6)
        // Six devices, all bound, matching the limit of 6 given below.
        devices.forEach { it.addProperty("binding", true) }
        device("Xbox-04").addProperty("time", monthAgo)
        // Registered under MediaStore's authority so the app's image insert lands in this
        // provider.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        openBindDevices("13800000122", limit = 6)
        app.clickText("二维码")
        app.waitForText("Switch-01")
        app.waitForText("Switch-02")
        // One ticket to the gallery, from its edit sheet
        app.clickText("Switch-01")
        // Robolectric draws the window only when asked: a device draws it every frame
        app.screenshot("business-ticket.png")
        app.clickText("保存到相册")
        app.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "二维码图片已保存到相册" }
        val qrText = "https://api.router.example/bind?mac=$JIN_B&sn=JB00002"
        // Exactly one file reached the gallery, and decoding it yields the single QR code for this
        // router's MAC and serial.
        assertEquals(listOf(qrText), qrTexts(gallery.files.single().readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }))
        app.clickText("取消")
        // The tickets of the last 7 days (5 of 6) to a PDF, 4 to a page
        app.clickText("仅下载7天内新增")
        app.clickText("导出PDF")
        app.waitUntil(30_000) { drawWindow(); ShadowToast.getTextOfLatestToast()?.startsWith("PDF已保存") == true }
        // The toast ends with the saved path after a full-width colon.
        val pages = readPdfPages(File(ShadowToast.getTextOfLatestToast().substringAfter("：")))
        // Each page's codes are counted and all must match the same text; 5 tickets at 4 a page
        // give [4, 1].
        assertEquals(listOf(4, 1), pages.map { page -> qrTexts(page).also { t -> assertTrue(t.all { it == qrText }) }.size })
        // The stored ids are the 5 exported devices: all but the month-old Xbox-04.
        assertEquals(devices.filter { it.get("hostname").asString != "Xbox-04" }.map { it.get("id").asString }.toSet(), UserInfo.savedPdfClientIds)
        // A smaller set replaces the stored one
        UserInfo.savedPdfClientIds = setOf(devices.first().get("id").asString)
        assertEquals(setOf(devices.first().get("id").asString), UserInfo.savedPdfClientIds)
    }
}

/** The QR codes a picture shows (transparent counts as white paper). */
private fun qrTexts(bitmap: Bitmap): List<String> {
    val px = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // Pixels under half alpha become white, because the luminance source reads a pixel by its red,
    // green and blue alone.
    for (i in px.indices) if (Color.alpha(px[i]) < 128) px[i] = Color.WHITE
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, px)))
    // TRY_HARDER makes the scan more thorough; when no code is found the decoder throws and the
    // result is an empty list.
    return runCatching { QRCodeMultiReader().decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true)).map { it.text } }
        .getOrDefault(emptyList())
}

/** The page images of a PDF written by [ShadowPdfDocument] (gray, Flate). */
private fun readPdfPages(file: File): List<Bitmap> {
    val bytes = file.readBytes()
    // ISO-8859-1 maps each byte to one char, so regex match positions are also byte offsets into
    // bytes.
    val text = String(bytes, Charsets.ISO_8859_1)
    assertTrue(text.startsWith("%PDF-"))
    // Finds each image dictionary nativeWriteTo wrote; the match ends at the newline after
    // "stream", so range.last + 1 is the first data byte and n compressed bytes follow.
    val images = Regex("/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n").findAll(text).map { m ->
        val (w, h, n) = m.destructured
        // w × h bytes, one gray byte per pixel, the size the writer deflated.
        val gray = ByteArray(w.toInt() * h.toInt())
        Inflater().apply { setInput(bytes, m.range.last + 1, n.toInt()) }.inflate(gray)
        // Each gray byte is read unsigned, 0 to 255, and copied to red, green and blue.
        Bitmap.createBitmap(IntArray(gray.size) { Color.rgb(gray[it].toInt() and 0xFF, gray[it].toInt() and 0xFF, gray[it].toInt() and 0xFF) },
            w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
    }.toList()
    // (?!s) keeps /Pages from matching, so this checks one image per page object.
    assertEquals(Regex("/Type /Page\\b(?!s)").findAll(text).count(), images.size)
    return images
}

/** The gallery (MediaStore) as a provider: inserted images are files under the cache dir. */
class Gallery : ContentProvider() {
    /**
     * Files in insert order; a returned URI's id is the file's index here, so the first insert
     * gives id 0.
     */
    val files = mutableListOf<File>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Named by the display name the app passed; values!! makes an insert without values throw.
        val file = File(context!!.cacheDir, values!!.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).also { files += it }
        // (file descriptors need java.io opened to Robolectric: the stream is handed over directly)
        return ContentUris.withAppendedId(uri, files.lastIndex.toLong()).also {
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { file.outputStream() }
        }
    }
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = "image/png"
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/**
 * PdfDocument's natives (Skia's PDF back end, absent under Robolectric): each page is a raster
 * canvas on a white bitmap, and writeTo writes a PDF with one gray image per page.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * docs maps each document handle to its pages in drawing order; next hands out handles from 1.
     */
    companion object {
        private val docs = ConcurrentHashMap<Long, MutableList<Bitmap>>()
        private val next = AtomicLong(1)

        @JvmStatic @Implementation
        fun nativeStartPage(doc: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            // Each page starts as a white ARGB bitmap of the page size and is appended to its
            // document's list, so pages keep their order.
            val page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            docs[doc]!! += page
            // The bitmap's native handle goes to Canvas's hidden nInitRaster, which returns a
            // native canvas drawing into that bitmap; that handle becomes the page's canvas.
            val bitmapHandle = Bitmap::class.java.getMethod("getNativeInstance").invoke(page) as Long
            return Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, bitmapHandle) as Long
        }
    }

    @Implementation fun nativeCreateDocument(): Long = next.getAndIncrement().also { docs[it] = mutableListOf() }
    @Implementation fun nativeFinishPage(doc: Long) {}
    /**
     * Close drops the pages, so writeTo must come before it; docs[doc]!! throws for a closed
     * document.
     */
    @Implementation fun nativeClose(doc: Long) { docs.remove(doc) }

    @Implementation
    fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val pages = docs[doc]!!
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // obj records each object's byte offset for the xref table; objects are numbered in the
        // order written, starting at 1.
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) { pdf.write(stream); pdf.write("\nendstream".toByteArray()) }
            pdf.write("\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // Object 1 is the catalog and 2 the page tree; page i uses objects 3+3i (page), 4+3i
        // (content) and 5+3i (image), so two pages give Kids [3 0 R 6 0 R] and the second image is
        // object 8.
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>")
        for ((i, page) in pages.withIndex()) {
            val (w, h) = page.width to page.height
            val px = IntArray(w * h).also { page.getPixels(it, 0, w, 0, 0, w, h) }
            // Luma with weights 299, 587 and 114 per thousand; white gives 255, which toByte
            // stores as −1 and the reader restores with and 0xFF.
            val gray = ByteArray(px.size) { ((Color.red(px[it]) * 299 + Color.green(px[it]) * 587 + Color.blue(px[it]) * 114) / 1000).toByte() }
            // The output buffer is the input size plus 1024 bytes and is trimmed to the count
            // deflate reports.
            val flate = Deflater().run { setInput(gray); finish(); ByteArray(gray.size + 1024).let { it.copyOf(deflate(it)) } }
            // Scales the unit image square to w × h, so the image fills the MediaBox.
            val content = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im ${5 + i * 3} 0 R >> >> /Contents ${4 + i * 3} 0 R >>")
            obj("<< /Length ${content.size} >>\nstream\n", content)
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /FlateDecode /Length ${flate.size} >>\nstream\n", flate)
        }
        val xref = pdf.size()
        // Entry 0 is the free list head, then one 10-digit, zero-padded offset per object; Size
        // counts both.
        pdf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        // The whole file is built in memory, then written to the stream at once.
        out.write(pdf.toByteArray())
    }
}
