/*
 * Checks the settings page's cache size and clearing and its account entries, and the About page's
 * update flow against the stub cloud and download host. The @Before step resets shared UI state so
 * each test sees the main page's start-up calls again. Update tests go from the offered build
 * through the download to the install request and the reported event, a missing file, and an
 * installed build that is already newest.
 */
package com.quatator.route

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.stubs.Stubs
import com.quatator.route.ui.hasInitSdk
import com.quatator.route.ui.showUpdateDialog
import com.quatator.route.ui.updateData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Settings (cache size and clear, account entries) and About (check for update → download → install). */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingAboutTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    // A new process: the main page's start-up calls run again.
    @Before fun newProcess() { hasInitSdk = false; showUpdateDialog.value = false }

    /**
     * Reaches an item on the My page through the avatar button.
     */
    private fun openMyPageItem(item: String) {
        app.onNodeWithContentDescription("Avatar").performClick()
        app.clickText(item)
    }

    @Test
    fun cacheShownAndClearedThenAccountEntries() {
        app.passConsent()
        // A 3 MiB file under image_cache gives the settings page a size to show in MB.
        val cache = File(app.activity.cacheDir, "image_cache/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3 * 1024 * 1024)) }
        openMyPageItem("设置")
        app.waitForText(" MB", substring = true)
        app.clickText("清除缓存")
        app.waitForText("0 B")
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast())
        // Both the file and the whole cache directory are gone.
        assertTrue(!cache.exists() && app.activity.cacheDir.listFiles()!!.isEmpty())
        // Signed in, the account entries show: log out asks first, deletion opens its page.
        app.signIn("13800000031")
        app.clickText("退出登录")
        app.waitForText("确定退出登录吗？")
        // Cancelling keeps the user signed in, so 注销账号 is still there to click.
        app.clickText("取消")
        app.clickText("注销账号")
        app.waitForRoute("accountDestroy")
    }

    @Test
    fun updateDownloadsTheApkAndAsksToInstallIt() {
        app.passConsent()
        // The main page's start-up check offers the newer build already; later.
        app.clickText("以后再说")
        openMyPageItem("关于我们")
        app.waitForText("V1.0.0")
        app.clickText("检查更新")
        app.waitForText("2.0.0\n1. 新增商业版设备管理\n2. 修复已知问题")
        app.clickText("立即更新")
        val apk = File(app.activity.filesDir, "route.apk")
        app.waitForText("新版本已下载完成")
        // The downloaded file must be complete at 65536 bytes.
        assertEquals(65536L, apk.length())
        // The install request goes out from the download thread once the file is written.
        val shadowApp = shadowOf(app.activity.application)
        val started = mutableListOf<Intent>()
        // Drains every activity started so far into started until the view intent shows up;
        // waitUntilPosted retries while the download thread has not yet sent it.
        app.waitUntilPosted { generateSequence { shadowApp.nextStartedActivity }.toCollection(started).any { it.action == Intent.ACTION_VIEW } }
        val install = started.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a FileProvider content URI under files_path.
        assertEquals("content://${app.activity.packageName}.utilcode.fileprovider/files_path/route.apk", install.data.toString())
        // The cloud must also get an Update_process event with result 1.
        app.waitUntilPosted { Stubs.running!!.cloud.sensorData.any { it.get("type").asString == "Update_process" && "\"result\":\"1\"" in it.get("context").asString } }
    }

    @Test
    fun missingUpdateFileShowsDownloadFailed() {
        app.passConsent()
        app.waitForText("立即更新")
        // The offered build's file is gone from the download host (it answers 404).
        updateData.value = updateData.value!!.copy(file_url = "https://download.routeapp.example/app/route-199.apk")
        app.clickText("立即更新")
        app.waitForText("下载失败")
    }

    @Test
    fun sameBuildSaysNewest() {
        // The installed build's version code is set to 200, so the cloud's offer is no newer.
        shadowOf(app.activity.packageManager).getInternalMutablePackageInfo(app.activity.packageName).longVersionCode = 200
        app.passConsent()
        openMyPageItem("关于我们")
        app.clickText("检查更新")
        app.waitUntilPosted { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertTrue(!showUpdateDialog.value)
        // An answer without data counts as newest too.
        var newest = false
        // MainScope runs on the main thread, so waitUntilPosted has to let posted work run before
        // the callback sets newest.
        MainScope().launch { UpdateCheckHandler { newest = true }.handle(null) }
        app.waitUntilPosted { newest }
        assertTrue(!showUpdateDialog.value)
    }
}
