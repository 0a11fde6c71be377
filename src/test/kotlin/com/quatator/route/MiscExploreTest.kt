package com.quatator.route

import android.os.SystemClock
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.util.UserInfo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MiscExploreTest {
    private val rules = appRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    @Test
    fun explore() {
        println("EXPLORE clocks sys=${System.currentTimeMillis()} sc=${SystemClock.currentThreadTimeMillis()} up=${SystemClock.uptimeMillis()} real=${java.time.Instant.now().toEpochMilli()} version=${com.quatator.route.util.version}")
        app.passConsent()
        Thread.sleep(3000)
        app.waitForIdle()
        app.screenshot("explore-main.png")
        println("EXPLORE showUpdate=${com.quatator.route.ui.showUpdateDialog.value} ad=${showMainAdDialog.value} jin=${MainActivity.showJinIcon.value} free=${MainActivity.freeTimeText.value} fw=${lastFwVersion.value} plug=${lastPluginsVersion.value}")
        println("EXPLORE sensors=${com.quatator.route.stubs.Stubs.running!!.cloud.sensorData}")
        println("EXPLORE clocks sys=${System.currentTimeMillis()} up=${SystemClock.uptimeMillis()} real=${java.time.Instant.now().toEpochMilli()}")
        runCatching { println("EXPLORE utils app=" + com.blankj.utilcode.util.Utils.getApp()) }.onFailure { println("EXPLORE utils fail $it") }
    }
}
