/*
 * Checks the first launch with the stubs running but without freshAppRule's logout, so it relies
 * on being first in its JVM: the consent dialog shows, push initialisation waits until consent is
 * given, and the main page follows.
 */
package com.quatator.route

import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.jpush.android.api.JPushInterface
import com.quatator.route.util.UserInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start as a user sees it: launch page, first-open consent, then the main page. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    private val rules = appRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    @Test
    fun firstOpenConsentThenMainPage() {
        // First open: the consent dialog stands in front and the app's init waits for it.
        app.waitForText("同意")
        // Before consent JPush is not initialised; the click below is what starts it.
        assertFalse(JPushInterface.initialized)
        app.clickText("同意")
        assertTrue(JPushInterface.initialized)
        assertFalse(UserInfo.isFirstOpen)
        app.waitForText("用手机加速")
        app.screenshot("main.png")
    }
}
