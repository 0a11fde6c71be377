/*
 * Checks what the main page fetches when it starts: config text, the latest firmware and plug-in
 * versions, the start event sent to analytics, and the activity pop-up's once-a-day turns. The
 * @Before step resets the shared holders these fetches fill, so values from another test cannot
 * pass the waits. Tests read those holders and the stub cloud, and move the main looper's clock
 * when a step is delayed.
 */
package com.quatator.route

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.quatator.route.stubs.Stubs
import com.quatator.route.ui.hasInitSdk
import com.quatator.route.util.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** What the main page fetches at start: config, firmware and plug-in versions, analytics, the activity pop-up. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartupDataTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    /**
     * Read through a getter, so it is always the stub that is running now.
     */
    private val cloud get() = Stubs.running!!.cloud

    // A new process: the main page's start-up calls run again, on the defaults.
    @Before fun newProcess() {
        hasInitSdk = false
        MainActivity.showJinIcon.value = false
        MainActivity.freeTimeText.value = ""
        // Cleared so that the waits below only pass on versions fetched in this test.
        lastFwVersion.value = null
        lastPluginsVersion.value = emptyMap()
        showMainAdDialog.value = false
    }

    @Test
    fun mainPageLoadsConfigVersionsAndReportsTheStart() {
        app.passConsent()
        app.waitForText("购买设备")
        assertEquals("新用户赠送3天加速时长", MainActivity.freeTimeText.value)
        app.waitUntil(10_000) { lastFwVersion.value?.version == "1.3.0" && lastPluginsVersion.value["jin_b"]?.plugin_version == "2.0.1" }
        // The start event goes out 2 s after the main page shows: a first install reports status 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        app.waitUntil(10_000) { cloud.sensorData.any { it.get("type").asString == "APPclient_starts" && "\"status\":\"1\"" in it.get("context").asString } }
    }

    /**
     * Builds an activity record as the stub cloud serves it, with its link made from the id, e.g.
     * 31 gives activity-31.html.
     */
    private fun activity(id: Int, title: String) = JsonObject().apply {
        addProperty("id", id); addProperty("type", 3); addProperty("title", title); addProperty("img", "")
        addProperty("link_html", "https://www.app-docs.example/html/activity-$id.html"); addProperty("status", 1)
    }

    @Test
    fun activityPopUpOncePer24HoursInTurn() {
        // Two activities are queued: the first shows at start, the second on a later day.
        cloud.addActivity(activity(31, "周年庆"))
        cloud.addActivity(activity(32, "新春活动"))
        app.passConsent()
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("周年庆").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("周年庆").performClick()
        app.waitForRoute("webView/{url}")
        assertEquals("https://www.app-docs.example/html/activity-31.html",
            MainActivity.appNavController!!.currentBackStackEntry!!.arguments!!.getString("url"))
        // Asked again within 24 h (the next start's call): nothing pops up.
        val model = ViewModelProvider(app.activity)[MainViewModel::class.java]
        // getOpenDialog returns a job; waiting for it to complete makes the false check below mean
        // something.
        val again = model.getOpenDialog()
        app.waitUntilPosted { again.isCompleted }
        assertFalse(showMainAdDialog.value)
        // A day later the next activity takes its turn.
        UserInfo.lastMainAdTime -= 24 * 60 * 60 * 1000L
        val nextDay = model.getOpenDialog()
        app.waitUntilPosted { nextDay.isCompleted && showMainAdDialog.value }
        assertEquals("新春活动", mainAdData.value?.title)
    }
}
