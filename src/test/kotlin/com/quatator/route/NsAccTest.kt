/*
 * Tests phone and Switch acceleration through NsVpnService under Robolectric. ShadowVpnBuilder
 * replaces the VPN builder and records the TUN addresses. runNextServiceIntent plays Android's
 * part, running the service for each intent the app starts and updating the running-services list,
 * and allowVpn answers the consent activity. Statics persist between tests, so newProcess resets
 * the chosen game, server, connection flag and recorded addresses before each one. The tests cover
 * start and stop against node stubs, game sorting, a VIP-only server refused without VIP, node
 * choice by echo latency, and a control login the node refuses.
 */
package com.quatator.route

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quatator.nsproxylibrary.NsConfigData
import com.quatator.nsproxylibrary.NsVpnService
import com.quatator.route.mode.GameData
import com.quatator.route.ns.getNodes
import com.quatator.route.stubs.NodeStub
import com.quatator.route.stubs.Stubs
import com.quatator.route.ui.MainActivityIncomingHandler
import com.quatator.route.ui.chooseNsGame
import com.quatator.route.ui.chooseServer
import com.quatator.route.ui.isNsConnected
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * The phone's side of VpnService.Builder, which Robolectric can't run (it parses addresses with
 * Android-only calls): keeps the addresses the service gives the TUN and hands out a pipe as its fd.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The builder being shadowed. Every method returns it, so chained builder calls keep working.
     */
    @RealObject private lateinit var builder: VpnService.Builder
    /**
     * Only addresses are recorded. Routes, DNS servers and allowed apps are accepted and ignored.
     */
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += address }
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder
    @Implementation fun addDnsServer(address: String): VpnService.Builder = builder
    @Implementation fun addAllowedApplication(packageName: String): VpnService.Builder = builder
    /**
     * Returns the read end of a new pipe as the TUN descriptor; the write end is dropped.
     */
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]

    /**
     * Shared by all builder instances and threads, hence a concurrent list; newProcess clears it
     * before each test.
     */
    companion object { val addresses = CopyOnWriteArrayList<String>() }
}

/**
 * Phone / Switch acceleration. Every test that loads the native nsProxy stand-in stays in this
 * class: a JVM loads a native library into one class loader only.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowVpnBuilder::class])
class NsAccTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The loopback host string, which the tests expect as the phone's address and as the node_ip
     * of the node that wins.
     */
    private val loopback = InetAddress.getLoopbackAddress().hostAddress
    /**
     * Kept between calls so later intents reach the same service instance; null when no service is
     * running.
     */
    private var vpn: ServiceController<NsVpnService>? = null

    /** Android's part of a startService: runs NsVpnService with the next intent, listing it as running while it runs. */
    private fun runNextServiceIntent(): Intent {
        // Waits up to 40 s for the app to request a service start.
        app.waitUntilPosted(40_000) { shadowOf(context).peekNextStartedService() != null }
        val intent = shadowOf(context).nextStartedService
        // Creates the service once, with the first intent, then reuses it. Each intent gets its
        // own onStartCommand with flags 0 and start id 1.
        val service = (vpn ?: Robolectric.buildService(NsVpnService::class.java, intent).create().also { vpn = it })
            .withIntent(intent).startCommand(0, 1)
        // The service counts as running unless it called stopSelf.
        val running = !shadowOf(service.get()).isStoppedBySelf
        // The running list that ActivityManager reports is set to contain exactly this service, or
        // nothing.
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(
            if (running) listOf(ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(context, NsVpnService::class.java) })
            else emptyList())
        // A stopped service is destroyed and forgotten, so the next intent builds a new one.
        if (!running) { service.destroy(); vpn = null }
        return intent
    }

    /** Android's VPN consent dialog, opened by the app; the user allows. */
    private fun allowVpn() {
        // The app must have launched the consent activity for a result; null fails here.
        val consent = shadowOf(app.activity).nextStartedActivityForResult
        assertNotNull(consent)
        // From now on, prepare returns null, meaning consent is already granted.
        ShadowVpnService.setPrepareResult(null)
        // Delivers RESULT_OK for that intent to the activity's result handling.
        shadowOf(app.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
    }

    /** The app's state as in a new process (Robolectric keeps statics from test to test). */
    @Before
    fun newProcess() {
        chooseNsGame.value = null
        chooseServer.value = null
        isNsConnected.value = false
        ShadowVpnBuilder.addresses.clear()
    }

    /** The phone on Wi-Fi (its address the loopback one); utilcodex set up as its provider does at process start. */
    private fun phoneOnWifi() {
        Utils.init(context)
        joinRouterWifi()
    }

    /** Picks a server in the sheet, which hides 400 ms later. */
    private fun chooseServer(name: String) {
        // In the sheet's text, server names are padded with two spaces on each side.
        app.clickText("  $name  ")
        // Moves the compose clock 1 s, past the sheet's 400 ms hide delay, without waiting in real
        // time.
        app.mainClock.advanceTimeBy(1_000)
        app.waitForIdle()
    }

    @Test
    fun startFromTheGameCardThenStop() {
        phoneOnWifi()
        app.passConsent()
        app.clickText("用手机加速")
        app.clickText("开始加速")
        app.waitForText("请输入手机号")
        // Backs out of the login form that tapping start without an account opened.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.signIn("13800000031", vipDays = 30)
        app.clickText("Switch-塞尔达传说 王国之泪")
        app.clickText("Switch-斯普拉遁3")
        app.clickText("加速区服")
        chooseServer("日服")
        app.clickText("Wi-Fi")
        app.clickText("开始加速")
        // Consent is answered here, so the second tap on the start button goes ahead with
        // acceleration.
        allowVpn()
        app.clickText("开始加速")

        val config = runNextServiceIntent().getSerializableExtra("config") as NsConfigData
        assertTrue(config.acc_config.is_wifi)
        assertEquals("$loopback:8088", config.acc_config.http_proxy_addr)
        // the game's servers, from the cloud's encrypted config, go into the TUN
        val gameHosts = config.game_server_addr.run { tcp_addr.orEmpty() + udp_addr.orEmpty() }.map { it.substringBefore(':') }
        // The list must not be empty, and every game host must have been added to the TUN.
        assertTrue(gameHosts.isNotEmpty() && ShadowVpnBuilder.addresses.containsAll(gameHosts))
        app.waitForText("连接成功", timeoutMs = 20_000)
        app.waitForText(loopback)
        // the phone's hotspot is off, which in Wi-Fi mode must not drop the connection
        app.mainClock.advanceTimeBy(5_000)
        app.waitForText("连接成功")
        val nodes = Stubs.running!!.nodes
        // The node session on port 5555 is the one checked for auth and heartbeats.
        app.waitUntilPosted { nodes.sessions.any { it.connectPort == 5555 } }
        val control = nodes.sessions.first { it.connectPort == 5555 }
        assertTrue(control.authed && control.user == config.acc_config.user_name)

        app.clickText("Switch-斯普拉遁3")
        app.waitForText("加速后延迟")
        // Snapshot of the echo count, so only echoes after opening the detail page count.
        val echoes = nodes.echoes
        // Needs at least one control heartbeat and at least one echo beyond the snapshot.
        app.waitUntilPosted(20_000) { control.heartbeats > 0 && nodes.echoes > echoes }
        // the service takes the node's heartbeat answer as sent (two bytes), not padded by the longer CONNECT reply
        app.waitUntilPosted { ShadowLog.getLogs().any { it.msg.startsWith("master heartbeat ") } }
        // Exactly the two reply bytes; a padded reply would list more values.
        assertEquals("master heartbeat success, ret=[42, 0]", ShadowLog.getLogs().first { it.msg.startsWith("master heartbeat ") }.msg)
        app.screenshot("ns-detail.png")
        // tapping the service's notification leaves the service and its process running
        shadowOf(vpn!!.get()).lastForegroundNotification.contentIntent.send()
        // The notification's intent carries no action, so the service keeps running.
        assertNull(runNextServiceIntent().getStringExtra("action"))
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        app.clickText("停止加速")
        // The stop button sends action stop, and after that the process must have been killed.
        assertEquals("stop", runNextServiceIntent().getStringExtra("action"))
        app.waitForText("开始加速")
        assertFalse(isNsConnected.value)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun gamesWithoutAPinyinSortFirst() {
        // A GameData with only pinyin set, built through Gson.
        fun game(pinyin: String) = Gson().fromJson("{\"pinyin\":\"$pinyin\"}", GameData::class.java)
        // Empty pinyin sorts first. b before C shows case is ignored, because a plain string
        // comparison puts C (0x43) before b (0x62).
        assertEquals(listOf("", "b", "C"), listOf(game("C"), game(""), game("b")).sortedWith(NsGameListSort).map { it.pinyin })
    }

    @Test
    fun vipServerRefusedWithoutVip() {
        phoneOnWifi()
        // Consent is pre-granted, so no consent activity is involved.
        ShadowVpnService.setPrepareResult(null)
        app.passConsent()
        app.signIn("13800000032")
        app.clickText("用手机加速")
        app.clickText("加速区服")
        chooseServer("港服")
        // the card's label shows the chosen server, not the game's first one
        app.waitForText("港服")
        app.clickText("开始加速")
        app.waitUntilPosted(40_000) { ShadowToast.getTextOfLatestToast() == "加速失败" }
        app.waitForText("开始加速")
        // No service start was ever requested.
        assertNull(shadowOf(context).peekNextStartedService())
    }

    @Test
    fun nodeChoiceTakesTheFastestNodeThatAnswers() {
        // server 11: three nodes in one subnet; server 12: one node in each of two subnets
        val seed = JsonParser.parseString(File(System.getProperty("route.stub.seed", "stubs/data/seed.json")).readText()).asJsonObject
        // Builds a node in the seed's JSON shape; servers lists the ids of the servers the node
        // serves.
        fun node(id: Int, ip: String, vararg servers: Int) = Gson().toJsonTree(mapOf("id" to "$id", "MachineId" to "t-$id",
            "node_name" to "测试-$id", "circuit" to "电信", "node_ip" to ip, "servers" to servers.toList()))
        seed.add("nodes", JsonArray().apply {
            // Server 11 is served by nodes 1, 2 and 3; server 12 by nodes 2 and 4. Node 1 is on
            // the loopback address, and nodes 2 to 4 get NodeStubs below.
            add(node(1, loopback, 11)); add(node(2, "127.0.0.2", 11, 12)); add(node(3, "127.0.0.3", 11)); add(node(4, "127.0.1.4", 12))
        })
        // The temp file is deleted when the JVM exits.
        val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        val before = System.getProperty("route.stub.seed")
        System.setProperty("route.stub.seed", file.path)
        // The property is restored, or cleared, right after start, whether start returned or
        // threw.
        val cloud = try { Stubs.start().cloud } finally { before?.let { System.setProperty("route.stub.seed", it) } ?: System.clearProperty("route.stub.seed") }
        // the first answers at once, the second late, the other two never (their TCP 2082 still open)
        val more = listOf(NodeStub(cloud).start(address = "127.0.0.2", echoDelayMs = 150),
            NodeStub(cloud).start(address = "127.0.0.3", echoDelayMs = null), NodeStub(cloud).start(address = "127.0.1.4", echoDelayMs = null))
        try {
            // Server 11 with a 400 ms limit: the loopback node answers at once and beats node 2's
            // 150 ms and node 3's silence. For server 12, node 2 wins because 150 ms is under 400
            // ms and node 4 never answers.
            assertEquals(loopback, runBlocking { getNodes(11, 400) }?.node_ip)
            assertEquals("127.0.0.2", runBlocking { getNodes(12, 400) }?.node_ip)
        } finally {
            // Stops the extra node stubs even when an assertion fails.
            more.forEach { it.stop() }
        }
    }

    @Test
    fun controlLoginRefusedForCredentialsTheNodeNeverIssued() {
        val events = CopyOnWriteArrayList<String>()
        // The app's real message handler, run on the main looper.
        val handler = MainActivityIncomingHandler(Looper.getMainLooper(), context)
        // Records each message's vpn_data_key, then passes the message on to the app's handler, so
        // the test sees every event in order.
        val messenger = Messenger(android.os.Handler(Looper.getMainLooper()) { events += it.data.getString("vpn_data_key")!!; handler.handleMessage(it); true })
        // Credentials the node never issued, with the proxy and control addresses on loopback port
        // 9999.
        val config = NsConfigData(NsConfigData.AccConfig("$loopback:9999", "6.6.6.6:8088", "$loopback:9999", "u-none", "guess"),
            null, NsConfigData.GameServerAddr(null, null))
        // Started directly rather than through the UI, with the messenger so events reach the
        // handler above.
        context.startService(Intent(context, NsVpnService::class.java).putExtra("main_app_messenger", messenger)
            .putExtra("config", config).putExtra("action", "start"))
        runNextServiceIntent()
        val nodes = Stubs.running!!.nodes
        // the service's control connection and the proxy's own login: both refused
        app.waitUntilPosted(20_000) { "3" in events && nodes.sessions.size == 2 && nodes.sessions.all { it.closed } }
        // Both sessions used the unissued user, neither was authed, and connectPort is -1 in both.
        assertTrue(nodes.sessions.all { it.user == "u-none" && !it.authed && it.connectPort == -1 })
        // Event "1" never arrived, and the connection flag stayed off.
        assertFalse("1" in events || isNsConnected.value)
        // Sends stop and runs it through runNextServiceIntent, which destroys the service if it
        // stopped itself.
        context.startService(Intent(context, NsVpnService::class.java).putExtra("action", "stop"))
        runNextServiceIntent()
    }
}
