/*
 * Shared fixture for the app's Robolectric UI tests: rule factories that start the Stubs servers
 * around a MainActivity Compose rule, and extensions on that rule that wait for text, click, take
 * screenshots and sign a phone in. appRule builds the base chain, freshAppRule wraps a logout
 * around it, and tests then call passConsent before anything else, since the consent dialog fronts
 * the first open. signIn and the route waits read global state (Stubs.running, MainActivity's nav
 * controller), so they need the rules' before() to have run. joinRouterWifi edits Robolectric's
 * system-service shadows and app statics and must come before the main page shows.
 */
package com.quatator.route

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.quatator.route.base.ApiResult
import com.quatator.route.stubs.Stubs
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/** The stand-ins (the phone's router being the seed's [routerMac]), then the app started from its launcher activity, as the README's start does. */
fun appRule(routerMac: String = Stubs.JIN_ROUTER): Pair<TestRule, AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>> {
    // Built first so the chain below can put the stub servers outside it.
    val compose = createAndroidComposeRule<MainActivity>()
    val stubs = object : ExternalResource() {
        override fun before() { Stubs.start(routerMac) }
        override fun after() { Stubs.stop() }
    }
    // Outer rule first: the stubs start before the activity launches and stop only after it is
    // torn down; the Pair hands back the chain for @get:Rule and the Compose rule for driving the
    // UI.
    return RuleChain.outerRule(stubs).around(compose) to compose
}

typealias AppCompose = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits (real time: the stand-ins answer over sockets) until [text] shows. */
fun AppCompose.waitForText(text: String, timeoutMs: Long = 30_000, substring: Boolean = false) {
    // Fetches the matching nodes on every poll, so several matches pass as well as one; waitUntil
    // throws once timeoutMs passes with none.
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

fun AppCompose.clickText(text: String, substring: Boolean = false) {
    waitForText(text, substring = substring)
    // When the text shows more than once, the first match in tree order is clicked; waiting for
    // idle afterwards lets the next step see the click's result.
    onAllNodesWithText(text, substring = substring)[0].performClick()
    waitForIdle()
}

/** Saves what the first window shows under target/screenshots. */
fun AppCompose.screenshot(name: String): File {
    val bitmap: Bitmap = onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
    val dir = File("target/screenshots").apply { mkdirs() }
    // Written as PNG under the working directory's target/screenshots, created on first use; a
    // file of the same name is overwritten.
    return File(dir, name).also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** First open: accepts the consent dialog and waits for the main page. */
fun AppCompose.passConsent() {
    clickText("同意")
    waitForText("用手机加速")
}

/**
 * Signs [phone] in through the app's own calls, with the code the stand-in sent, as the login page
 * does after its captcha (the login page itself is tested in LoginTest). A [vipDays] > 0 makes the
 * account VIP on the stand-in first.
 */
fun AppCompose.signIn(phone: String, vipDays: Int = 0) {
    val repo = UserRepository()
    runBlocking { repo.sendCode(phone) }
    // The cloud stub keeps the last code sent to each phone; the !! fails the test here if
    // sendCode never reached it.
    val code = Stubs.running!!.cloud.smsCode(phone)!!
    val data = runBlocking { repo.login(phone, code) }
    // The cast throws when login fails, so a failed sign-in ends the test here rather than later
    // on screen.
    refreshLoginData((data as ApiResult.Success).data)
    // Expiry is in epoch seconds: vipDays = 30 gives now/1000 + 30 × 86 400 = now + 2 592 000. It
    // is set before the heart beat below so that beat carries the VIP state to the app.
    if (vipDays > 0) Stubs.running!!.cloud.user(phone)!!.vipUntil = System.currentTimeMillis() / 1000 + vipDays * 86400L
    val beat = runBlocking { repo.getHeartBeat() }
    refreshHeartbeatInfo((beat as ApiResult.Success).data)
    waitForIdle()
}

/**
 * [appRule] for a test that is not the first in its JVM: Robolectric gives each test new
 * preferences but keeps the app's statics, so the screens' login state is reset to the (empty)
 * preferences' before the app starts.
 */
fun freshAppRule(routerMac: String = Stubs.JIN_ROUTER): Pair<TestRule, AppCompose> {
    // Unpacks the base chain so the reset can be wrapped around it.
    val (chain, compose) = appRule(routerMac)
    val reset = object : ExternalResource() {
        override fun before() = com.quatator.route.util.logout()
    }
    // The reset is outermost, so logout runs before the stubs start and before the activity
    // launches.
    return RuleChain.outerRule(reset).around(chain) to compose
}

/** The route of the page on top of the app's back stack. */
val currentRoute: String? get() = MainActivity.appNavController?.currentBackStackEntry?.destination?.route

/** [waitUntil] that also runs what is posted to the main thread meanwhile (a page that draws nothing new leaves that to the test). */
fun AppCompose.waitUntilPosted(timeoutMs: Long = 15_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    condition()
}

/** Waits until [route] is on top. */
fun AppCompose.waitForRoute(route: String, timeoutMs: Long = 30_000) = waitUntilPosted(timeoutMs) { currentRoute == route }

/**
 * The phone on the router stand-in's Wi-Fi [ssid]: a connected Wi-Fi network whose DHCP gateway
 * (and the phone's address) is the loopback address. The main page's start-up, which starts
 * util/WifiListener.kt's listenWifi, runs again, and its router state starts as in a new process.
 * Call before the main page shows.
 */
fun joinRouterWifi(ssid: String = "JIN-2201") {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    // DhcpInfo holds an IPv4 address as an int with the first octet in the low byte, so the
    // address bytes are read little-endian: bytes b0..b3 become b3<<24 | b2<<16 | b1<<8 | b0.
    val lan = java.nio.ByteBuffer.wrap(java.net.InetAddress.getLoopbackAddress().address).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
    val wifi = org.robolectric.Shadows.shadowOf(context.getSystemService(android.net.wifi.WifiManager::class.java))
    // Gateway and the phone's own address are the same, so the app reaches its router at the
    // loopback address.
    wifi.setDhcpInfo(android.net.DhcpInfo().apply { ipAddress = lan; gateway = lan })
    wifi.setConnectionInfo(org.robolectric.shadows.ShadowWifiInfo.newInstance().also { org.robolectric.Shadows.shadowOf(it).setSSID(ssid) })
    org.robolectric.Shadows.shadowOf(context.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(
        org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
    // These statics survive between tests in one JVM; left set by an earlier test, the main page's
    // start-up would not run again.
    com.quatator.route.ui.hasInitSdk = false
    allReady.value = false
    setIndexOnce = false
}
