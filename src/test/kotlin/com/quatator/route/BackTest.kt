/*
 * Drives the back key through the activity's OnBackPressedDispatcher: one press leaves MyPage for
 * main, and on main a first press only toasts, a late second press toasts again, and a press
 * inside the window finishes the activity and exits the process. A security manager turns that
 * exit into a cancellation so the test JVM lives on and the exit status can be checked.
 */
package com.quatator.route

import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.CancellationException
import java.security.Permission
import java.time.Duration

/** The back key: pops a page; on the main page a second press within 2 s exits the app. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BackTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    private fun back() {
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitForIdle()
    }

    @Test
    fun backPopsThenTwiceOnMainExits() {
        app.passConsent()
        app.onNodeWithContentDescription("Avatar").performClick()
        app.waitForRoute("MyPage")
        back()
        app.waitForRoute("main")
        // Kept so the checks below look at this activity even after it finishes.
        val activity = app.activity
        back()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        // More than 2 s later the press only warns again.
        Thread.sleep(2100)
        // Cleared so the next assertion reads the toast of the next press, not the one already
        // shown.
        ShadowToast.reset()
        back()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The app ends its process on exit: the JVM running the test must stay (the refusal ends
        // only the exiting coroutine).
        var exitStatus: Int? = null
        // Only checkExit acts: every other permission check is allowed, and exit records its
        // status and throws CancellationException instead of ending the JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) { exitStatus = status; throw CancellationException("exit") }
        })
        try {
            back()
            // Gives the posted exit work 300 ms of looper time; runCatching keeps an error thrown
            // from it from failing the test before the asserts.
            runCatching { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(activity.isFinishing)
        assertEquals(0, exitStatus)
    }
}
