/*
 * Checks that the box card opens the QR scan page and that its Wi-Fi option leads to the
 * connecting page, which finds the jin router's model. The @Before step makes sure ML Kit has its
 * context before the scan page needs it.
 */
package com.quatator.route

import android.Manifest
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 7: the box card opens the QR scan page (no camera frames here), which also leads to binding on Wi-Fi. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScanBindTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    /** The device creates the app's declared content providers at start (ML Kit's sets up its context); Robolectric only on request. */
    @Before
    fun providers() {
        // getInstance throws while ML Kit is uninitialised, so the provider is set up only when
        // that happens and not twice.
        if (runCatching { MlKitContext.getInstance() }.isFailure)
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.quatator.route.mlkitinitprovider")
    }

    @Test
    fun boxCardOpensScanPageWhichOffersWifiBinding() {
        // Camera and location are granted first, so the scan page and the Wi-Fi lookup meet no
        // prompt.
        grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        joinRouterWifi()
        app.passConsent()
        app.signIn("13800000741")
        app.clickText("烬加速盒")
        app.waitForRoute("ScanPage")
        app.waitForText("绑定烬加速盒")
        app.screenshot("scan.png")
        app.clickText("连接WIFI进行绑定")
        app.waitForRoute("ConnectingPage")
        app.waitForText("型号 ：jin-JAX3000C")
    }
}
