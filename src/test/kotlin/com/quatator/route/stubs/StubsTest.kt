// The stand-ins' own check: their rules (SMS code, tokens, signed SOCKS5 credentials, node login,
// router admin login and plug-in install) hold when reached the way the app reaches them.
package com.quatator.route.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.quatator.route.base.BaseRetrofitClient
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Runs one scenario over real sockets against freshly started stubs, with an OkHttp client that
 * carries the app's stubHostInterceptor. Each step feeds the next: the SMS code read from the
 * cloud logs in, the login's token and user id drive the heartbeat and the signed accelerate
 * request, and the SOCKS5 credentials it returns are then tried on the node port. The router part
 * checks that the device page appears only after the install script has run over SSH. up() gives
 * each test its own servers and down() stops them.
 */
class StubsTest {
    private lateinit var stubs: Stubs.Running
    private val http = OkHttpClient.Builder().addInterceptor(BaseRetrofitClient.stubHostInterceptor).build()

    @Before fun up() { stubs = Stubs.start("C8-7F-54-33-44-03") }
    @After fun down() = Stubs.stop()

    /**
     * Sends a GET, or a JSON POST when body is not null (an empty string still POSTs), and parses
     * the reply; a reply that is not a JSON object fails the test with an exception.
     */
    private fun call(url: String, body: String? = null, vararg headers: Pair<String, String>): JsonObject {
        val req = Request.Builder().url(url).apply {
            headers.forEach { header(it.first, it.second) }
            if (body != null) post(body.toRequestBody("application/json".toMediaType()))
        }.build()
        return http.newCall(req).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * Lowercase hex MD5; the signature below uppercases it.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun signInAcceleratePluginInstall() {
        val login = "https://api-login.routeapp.example/api/v1/yb_login/gw/login_phone?type=android_phone_login&phone=13800000001"
        call("https://api-login.routeapp.example/api/v1/yb_login/gw/login_send?type=android_phone_login&phone=13800000001")
        val code = stubs.cloud.smsCode("13800000001")!!
        // Picks a code that surely differs from the real one: 111111 if the real code were 000000,
        // else 000000.
        assertNotEquals(0, call("$login&code=${if (code == "000000") "111111" else "000000"}")["code"].asInt)
        val data = call("$login&code=$code")["data"].asJsonObject
        val token = data["token"].asString
        val userId = data["user_info"].asJsonObject["user_id"].asString
        val beat = "https://api.routeapp.example/api/v2/new_mobile_app/user/heart_beat"
        // The empty body makes this a POST; only the token header identifies the user.
        assertEquals(0, call(beat, "", "token" to token)["code"].asInt)
        // An unknown token still comes back as HTTP 200, with 403 as the JSON code.
        assertEquals(403, call(beat, "", "token" to "nope")["code"].asInt)

        // SOCKS5 credentials only for a correctly signed request; the node takes only those
        val fields = mapOf("userId" to userId, "token" to token, "nodeId" to 9001, "nodeIp" to "127.0.0.1", "gameId" to 400, "gameAreaId" to 11, "mode" to 5)
        // Signs the way verifyAccelerate checks: key=value pairs sorted as whole strings, so
        // gameAreaId=11 precedes gameId=400 and nodeId precedes nodeIp, joined with &, the key
        // suffix appended, MD5, uppercased.
        val sign = md5(fields.map { "${it.key}=${it.value}" }.sorted().joinToString("&", postfix = "&key=${CloudServer.SIGN_KEY}")).uppercase()
        // Numbers go in as JSON numbers; the server reads them back as text, so 9001 signs as 9001
        // on both sides.
        val body = JsonObject().apply { fields.forEach { (k, v) -> if (v is Int) addProperty(k, v) else addProperty(k, v as String) } }
        val verify = "http://auth.speednode.example:9001/api/v1/verify/accelerate"
        // The deep copy keeps body unsigned for the next request; the reversed sign must give code
        // 1001.
        assertEquals(1001, call(verify, body.deepCopy().apply { addProperty("sign", sign.reversed()) }.toString())["code"].asInt)
        // Adds the correct sign to the original body.
        val creds = call(verify, body.apply { addProperty("sign", sign) }.toString())
        assertEquals(0, creds["code"].asInt)
        // Writes the SOCKS5 greeting (version 5, one method, method 2 for user and password) and
        // the user-password request (version 1, length-prefixed user and password) at once, then
        // reads the 2-byte method choice and the 2-byte auth reply, whose last byte is the status.
        fun socksLogin(pass: String): Int = Socket("127.0.0.1", 9999).use { s ->
            val user = creds["username"].asString.toByteArray()
            s.getOutputStream().write(byteArrayOf(5, 1, 2) + byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.length.toByte()) + pass.toByteArray())
            ByteArray(4).also { java.io.DataInputStream(s.getInputStream()).readFully(it) }[3].toInt()
        }
        // A wrong password must give status 1, the right one 0.
        assertEquals(1, socksLogin("wrong"))
        assertEquals(0, socksLogin(creds["password"].asString))

        // the partner router: no /device before the plug-in, admin login required, install for its model only
        val device = Request.Builder().url("http://127.0.0.1:5566/device").build()
        // Before the plug-in is installed the device page must answer 404.
        assertEquals(404, http.newCall(device).execute().use { it.code })
        assertTrue(http.newCall(Request.Builder().url("http://127.0.0.1/").build()).execute().use { it.body!!.string() }.contains("RT-AX86U"))
        // Runs the same download-chmod-run command over an SSH exec channel, polling every 50 ms
        // until the channel closes, and returns its output; the served script only succeeds when
        // routerName equals the plug-in name in the script path.
        fun ssh(password: String, routerName: String): String {
            val session = JSch().getSession("admin", "127.0.0.1", stubs.router.sshPort)
            session.setPassword(password)
            session.setConfig("StrictHostKeyChecking", "no")
            session.connect(5000)
            val channel = session.openChannel("exec") as com.jcraft.jsch.ChannelExec
            val out = ByteArrayOutputStream()
            channel.setCommand("cd /tmp && wget -- 'https://plugin.routeapp.example/plugin/asus_ax86u/install.sh' && chmod a+x ./'install.sh' && ./'install.sh' '$routerName'")
            channel.outputStream = out
            channel.connect(5000)
            while (!channel.isClosed) Thread.sleep(50)
            session.disconnect()
            return out.toString("UTF-8")
        }
        // A wrong admin password fails in connect with a JSchException.
        assertTrue(runCatching { ssh("wrong", "asus_ax86u") }.exceptionOrNull() is JSchException)
        // A router name other than the script's plug-in name gets the unsupported-model message.
        assertTrue(ssh("asus-admin-03", "asus_ax88u").contains("当前路由器型号不支持"))
        assertTrue(ssh("asus-admin-03", "asus_ax86u").contains("安装完成"))
        // After a successful install the device page reports the model.
        assertTrue(http.newCall(device).execute().use { it.body!!.string() }.contains("\"model\":\"RT-AX86U\""))
    }
}
