// Stand-in for the app's cloud API (base/ApiService.kt, https://auth.speednode.example:9001, the
// update and plug-in downloads): one plain HTTP server on 127.0.0.1 keeping its state in memory,
// seeded from stubs/data/seed.json. The app reaches it through -Droute.stub.host=127.0.0.1:PORT
// (base/BaseRetrofitClient.kt). The SMS a user would read is logged, and tests read it with
// smsCode(); only a test's own markPaid() pays an order.
package com.quatator.route.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil

/**
 * Answers the app's API paths from in-memory state built on the seed JSON: handle normalizes each
 * request, serves plug-in scripts and update downloads directly, then dispatches the path, minus
 * any /api/v2/new_mobile_app prefix, to a handler while holding the instance lock. State lives in
 * maps and lists for users, tokens, SMS codes, routers by canonical MAC, router bindings,
 * accelerations, orders and issued SOCKS5 credentials. Most handlers first resolve the caller from
 * the token or user_id header and check router ownership through bindings. Tests read and change
 * the same state through the public members. start must run before port or stop.
 */
class CloudServer(seedFile: File = File(System.getProperty("route.stub.seed", "stubs/data/seed.json"))) {

    companion object {
        /** util/AesUtils.kt's key; the stand-in uses it as the IV too. */
        const val AES_KEY = "YOUR_AES_KEY_16B"
        const val AES_IV = AES_KEY
        /** The suffix ns/AccNs.kt's getSign() appends before hashing. */
        const val SIGN_KEY = "YOUR_SIGN_KEY"
        /**
         * SMS codes are stored under phone|type, so a code sent for login cannot confirm a
         * deletion, nor the reverse.
         */
        const val LOGIN = "android_phone_login"
        const val DELETE = "delete_account"
        /**
         * Used by fmt for every formatted time in replies, in the JVM's default zone.
         */
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        /** The fields getSign() leaves out. */
        private val UNSIGNED = setOf("sign", "publicIp", "nodeName", "gameName", "startTime", "appType", "userType")
    }

    /**
     * vipFrom and vipUntil are epoch seconds, 0 when never set; business and deviceLimit are set
     * by type-21 purchases, business also by binding a jin_b router; notify queues events until
     * the next route/notify call drains them.
     */
    class User(val id: String, val phone: String) {
        var nick = ""
        var coins = 0
        var vipFrom = 0L
        var vipUntil = 0L
        var business = false
        var deviceLimit = 0
        val notify = mutableListOf<JsonObject>()
    }

    /**
     * coinsUsed is only reserved at submission and taken from the balance by markPaid; amount is
     * the price left after those coins.
     */
    class Order(val sn: String, val userId: String, val product: JsonObject, val vipType: Int,
                val deviceLimit: Int, val coinsUsed: Int, val amount: Double, val payWay: String, val gift: String = "") {
        /**
         * Moves from unpaid to paid through markPaid or to cancelled through pay/cancel; neither
         * touches an order that is no longer unpaid.
         */
        @Volatile var status = "unpaid"
    }

    private val gson = Gson()
    /**
     * Parsed once here, so a missing or malformed file fails construction; handlers read its
     * sections live, so addActivity takes effect on the next request.
     */
    private val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val random = SecureRandom()
    /**
     * One counter for device, binding, order and acceleration ids, so none collide; the first id
     * handed out is 1001.
     */
    private val ids = AtomicInteger(1000)

    val users = ConcurrentHashMap<String, User>()
    /**
     * Session token to user id; login keeps at most one token per user.
     */
    private val tokens = ConcurrentHashMap<String, String>()
    /**
     * phone|type to the latest code; a new send overwrites it and a successful use removes it.
     */
    private val codes = ConcurrentHashMap<String, String>()
    /** Routers by canonical MAC (seed entries, changed by binds, upgrades and the plug-in install). */
    val routers = LinkedHashMap<String, JsonObject>()
    /**
     * Binding records as JSON; bind drops any earlier record for the same router, so each router
     * has at most one owner.
     */
    private val bindings = mutableListOf<JsonObject>()
    /**
     * Active accelerations; tun keeps at most one per router and client MAC and removes one on
     * stop.
     */
    private val accs = mutableListOf<JsonObject>()
    val orders = mutableListOf<Order>()
    /**
     * SOCKS5 user name to password, filled by verifyAccelerate and never pruned here.
     */
    private val socks = ConcurrentHashMap<String, String>()
    /** mobile_data reports, as received. */
    val sensorData: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    private lateinit var http: HttpServer
    /**
     * http is lateinit, so reading port before start throws.
     */
    val port: Int get() = http.address.port

    init {
        for (r in seed.getAsJsonArray("routers")) {
            val router = r.asJsonObject.deepCopy()
            // Every seeded router starts offline until setOnline is called.
            router.addProperty("online", false)
            for (d in router.getAsJsonArray("devices")) d.asJsonObject.run {
                // Seed devices get ids from the shared counter, default to online, start unbound
                // and are stamped with the construction time.
                addProperty("id", ids.incrementAndGet())
                if (!has("online")) addProperty("online", true)
                addProperty("binding", false)
                addProperty("time", now())
            }
            // Keyed by the canonical MAC, so lookups match whatever case or separators a request
            // uses.
            routers[canon(router.str("mac"))] = router
        }
    }

    fun start(port: Int = 0): CloudServer {
        // Port 0 lets the system pick a free port; port reports the real one.
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // Requests run on a cached pool of daemon threads, so handlers can overlap (hence the lock
        // in handle) and a server left running does not keep the JVM alive.
        http.executor = Executors.newCachedThreadPool { Thread(it, "cloud-stub").apply { isDaemon = true } }
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Throwable) {
                // A handler failure becomes a 500 carrying the exception text instead of a dropped
                // connection.
                e.printStackTrace()
                reply(ex, 500, "text/plain", (e.toString()).toByteArray())
            }
        }
        http.start()
        log("cloud API stand-in on 127.0.0.1:${this.port}")
        return this
    }

    /**
     * A delay of 0 closes the server without waiting for exchanges still in progress.
     */
    fun stop() = http.stop(0)

    // ---- for tests ----

    /** The last SMS code sent to [phone] for [type] (what the user reads on the phone). */
    fun smsCode(phone: String, type: String = LOGIN): String? = codes["$phone|$type"]

    /**
     * login reuses the user who has that phone, so there is at most one user per phone.
     */
    fun user(phone: String): User? = users.values.firstOrNull { it.phone == phone }

    /**
     * Takes the same lock as the dispatcher, because orders is a plain list.
     */
    fun ordersOf(phone: String): List<Order> = synchronized(this) { orders.filter { it.userId == user(phone)?.id } }

    /** The payment provider's confirmation: marks an unpaid order paid and grants what it bought. */
    @Synchronized
    fun markPaid(sn: String): Boolean {
        // Only an unpaid order matches, so paying the same sn twice grants once and then returns
        // false.
        val order = orders.firstOrNull { it.sn == sn && it.status == "unpaid" } ?: return false
        val user = users[order.userId] ?: return false
        order.status = "paid"
        // Reserved coins come off now, floored at 0: 30 reserved from a balance since spent down
        // to 10 leaves 0.
        user.coins = (user.coins - order.coinsUsed).coerceAtLeast(0)
        grant(user, order.product, order.vipType, order.deviceLimit)
        log("order $sn paid: ${order.amount}")
        return true
    }

    /** An activity (pop-up, notice) the operator publishes: served by mobile/activity for its type. */
    @Synchronized
    fun addActivity(activity: JsonObject) = seed.getAsJsonArray("activities").add(activity)

    /** Exchange coins credited to an account (what a top-up or refund would do). */
    fun giveCoins(phone: String, coins: Int) { user(phone)!!.coins += coins }

    /** The start config game/config answers (the operator may switch the free-time banner off). */
    val gameConfig: JsonObject get() = seed.getAsJsonObject("game_config")

    /** Accelerations the cloud has commanded on the router [mac]. */
    @Synchronized
    fun accelerations(mac: String): List<JsonObject> = accs.filter { canon(it.str("route_mac")) == canon(mac) }

    /** Whether the nodes' SOCKS5 control port accepts these credentials (issued by verify/accelerate). */
    fun socksAccepts(user: String, password: String) = socks[user] == password

    @Synchronized
    fun router(mac: String): JsonObject? = routers[canon(mac)]

    /**
     * An unknown MAC is ignored.
     */
    @Synchronized
    fun setOnline(mac: String, online: Boolean) { router(mac)?.addProperty("online", online) }

    // ---- dispatch ----

    private class Req(val ex: HttpExchange, val query: Map<String, String>, val body: JsonObject) {
        /**
         * An empty header counts as absent, so a blank token lets currentUser fall back to
         * user_id.
         */
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)?.takeIf { it.isNotEmpty() }
    }

    private fun handle(ex: HttpExchange) {
        // Collapses repeated slashes, drops a trailing one and URL-decodes, so //user/heart_beat/
        // dispatches like /user/heart_beat.
        val path = ex.requestURI.rawPath.replace(Regex("/+"), "/").trimEnd('/').let { URLDecoder.decode(it, "UTF-8").trim() }
        val query = LinkedHashMap<String, String>()
        // repeated names: the last one wins (Retrofit appends @Query values after those in the path)
        ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            // A parameter without = gets an empty value.
            query[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        // An empty or non-JSON body becomes an empty object, so handlers read the 0 and empty-text
        // defaults of int and str.
        val body = runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { JsonObject() }
        val r = Req(ex, query, body)
        log("${ex.requestMethod} $path ${ex.requestURI.rawQuery ?: ""} $text".trim())
        // Plug-in scripts skip the JSON dispatch and the lock; an unknown plug-in name gets a
        // plain 404.
        if (path.startsWith("/plugin/") && path.endsWith("/install.sh")) {
            val name = path.removePrefix("/plugin/").removeSuffix("/install.sh")
            val plugin = seed.getAsJsonObject("plugins").getAsJsonObject(name)
                ?: return reply(ex, 404, "text/plain", "not found".toByteArray())
            return reply(ex, 200, "text/x-sh", installScript(name, plugin).toByteArray())
        }
        // A path equal to the path of fw_version's or app_update's file_url gets exactly file_size
        // generated bytes.
        downloadSize(path)?.let { size -> return reply(ex, 200, "application/octet-stream", ByteArray(size) { (it % 251).toByte() }) }
        // One lock around every handler: the lists and the router LinkedHashMap are not
        // thread-safe, and the synchronized test methods use the same monitor.
        val result: JsonElement = synchronized(this) {
            // Removing the prefix maps /api/v2/new_mobile_app/user/heart_beat to /user/heart_beat;
            // paths without it match unchanged.
            when (path.removePrefix("/api/v2/new_mobile_app")) {
                "/api/v1/yb_login/gw/login_send" -> sendCode(r)
                "/api/v1/yb_login/gw/login_phone" -> login(r)
                "/user/heart_beat" -> heartBeat(r)
                "/api/v1/yb_login/mobile/delete_account" -> deleteAccount(r)
                "/api/v1/mobile/activity" -> ok(obj("list" to seed.getAsJsonArray("activities")
                    .filter { it.asJsonObject.int("type") == r.query["type"]?.toIntOrNull() }))
                "/product_list" -> ok(products(r.query["vip_type"]?.toIntOrNull()).map { product(it) })
                "/user/pay/sub_commit" -> withUser(r) { submit(it, r.body) }
                "/user/pay/cancel" -> withUser(r) { u ->
                    orders.filter { it.userId == u.id && it.status == "unpaid" }.forEach { it.status = "cancelled" }
                    // Cancels every unpaid order of the user at once, not one chosen by sn.
                    ok(msg = "订单已取消")
                }
                "/api/v1/order/mobile_coin_pay" -> withUser(r) { coinPay(it, r.body) }
                "/api/v1/order/mobile_change_device_limit" -> withUser(r) { changeLimit(it, r.body.int("device_limit")) }
                "/api/v1/node/server_to_node" -> nodes(r.body.int("game_id"), r.body.int("server_id"))
                "/api/v1/yb_client/game_speed_ip" -> speedIps(r.body.int("game_id"), r.body.int("area_id"))
                "/api/v1/verify/accelerate" -> verifyAccelerate(r.body)
                "/api/v1/mobile_data" -> { sensorData.add(r.body); ok(listOf(r.body.str("type"))) }
                "/api/v1/game/config" -> ok(seed.getAsJsonObject("game_config"))
                "/game/list/os2" -> ok(games().filter { g -> g.getAsJsonArray("os").any { it.asString == r.body.str("os").lowercase() } }.map { game(it) })
                "/game/detail/os" -> gameDetail(r.body.str("os"), r.body.int("id"))
                "/game/list/app_switch" -> ok(nsGames().map { game(it) })
                "/api/v1/game/wifi_host_game_mode" -> nsGames().firstOrNull { it.int("game_id") == r.query["game_id"]?.toIntOrNull() }
                    ?.let { ok(obj("mode" to it.str("mode"))) } ?: fail("游戏不存在")
                "/api/v1/game/wifi_host_game_config" -> nsConfig(r.query["game_id"]?.toIntOrNull(), r.query["server_id"]?.toIntOrNull())
                "/game/openapi/tag2router" -> ok(seed.getAsJsonObject("support_routers"))
                "/game/openapi/router_plugin_version" -> ok(seed.getAsJsonObject("plugin_versions"))
                "/api/v1/wifi/version" -> ok(seed.getAsJsonObject("fw_version").deepCopy().apply { remove("file_size") })
                "/api/common/app/check_update" -> ok(seed.getAsJsonObject("app_update").deepCopy().apply { remove("file_size") })
                "/game/server/route/new_list" -> withUser(r) { u -> ok(bindings.filter { it.str("user_id") == u.id }.map { routerItem(it) }) }
                "/game/server/route/new_bind" -> withUser(r) { bind(it, r.body) }
                "/game/server/route/new_unbind" -> withUser(r) { unbind(it, r.body.int("id")) }
                "/game/server/route/history" -> history(r.body.str("route_mac"))
                // an offline router reports no devices
                "/game/server/route/device_list", "/game/server/route/device_list/business" -> withRouter(r, r.body.str("route_mac")) { _, router ->
                    ok(if (router.bool("online")) router.getAsJsonArray("devices").map { client(it.asJsonObject) } else emptyList())
                }
                "/game/server/route/device/bind" -> withRouter(r, r.body.str("route_mac")) { u, router -> bindDevices(u, router, r.body) }
                "/game/server/route/device/bind_edit" -> withUser(r) { renameDevice(it, r.body.int("id"), r.body.str("hostname")) }
                "/game/server/route/tun" -> tun(r)
                "/game/server/route/device_list/tun" -> withRouter(r, r.body.str("route_mac")) { _, router -> ok(accelerations(router.str("mac"))) }
                "/game/server/route/tun/status" -> withRouter(r, r.body.str("route_mac")) { _, router ->
                    val n = accelerations(router.str("mac")).size
                    // status is 1 while the router has at least one acceleration.
                    ok(obj("status" to if (n > 0) 1 else 0, "count" to n))
                }
                "/game/server/route/device/service" -> deviceService(r)
                "/game/openapi/props" -> props(r)
                "/game/openapi/qr_code" -> qrCode(r)
                "/game/server/route/notify" -> withUser(r) { u -> ok(u.notify.toList().also { u.notify.clear() }) }
                "/route/plugin" -> seed.getAsJsonObject("plugins").getAsJsonObject(r.body.str("route_name"))?.let { p ->
                    ok(obj("firmware" to p.str("firmware"), "id" to p.int("id"), "plugin_url" to "",
                        "plugin_version" to p.str("plugin_version"), "route_name" to r.body.str("route_name"), "msg" to p.str("msg"),
                        "script_url" to "https://plugin.routeapp.example/plugin/${r.body.str("route_name")}/install.sh",
                        "connect_type" to p.int("connect_type")))
                } ?: fail("暂不支持该路由器型号")
                else -> return reply(ex, 404, "application/json", """{"code":404,"msg":"not found"}""".toByteArray())
            }
        }
        // Dispatched replies are always HTTP 200; a failure carries its code in the JSON, such as
        // 403 for an unknown token.
        reply(ex, 200, "application/json; charset=utf-8", gson.toJson(result).toByteArray())
    }

    // ---- sign-in ----

    private fun sendCode(r: Req): JsonElement {
        val phone = r.query["phone"] ?: ""
        val type = r.query["type"] ?: LOGIN
        // Eleven digits starting with 1; any other phone gets no code.
        if (!phone.matches(Regex("1\\d{10}"))) return fail("手机号格式错误")
        // A deletion code is sent only to an existing account.
        if (type == DELETE && user(phone) == null) return fail("账号不存在")
        // 100000 plus a value below 900000 always gives six digits, 100000 to 999999.
        val code = (100000 + random.nextInt(900000)).toString()
        codes["$phone|$type"] = code
        log("SMS to $phone ($type): 验证码 $code")
        return ok(msg = "验证码已发送")
    }

    private fun login(r: Req): JsonElement {
        val phone = r.query["phone"] ?: ""
        val type = r.query["type"] ?: LOGIN
        val code = r.query["code"]
        // A phone that was never sent a code has no entry, so every code fails.
        if (code == null || codes["$phone|$type"] != code) return fail("验证码错误")
        // Single use: the same code cannot log in twice.
        codes.remove("$phone|$type")
        var isNew = false
        // An unknown phone becomes a new user with a 16-hex-digit id and the seed's new_user coins
        // and nickname.
        val user = user(phone) ?: User(randomHex(8), phone).also {
            isNew = true
            it.coins = seed.getAsJsonObject("new_user").int("exchange_coin")
            it.nick = seed.getAsJsonObject("new_user").str("nick_name")
            users[it.id] = it
        }
        // one session per account: a new login ends the old one
        tokens.values.removeIf { it == user.id }
        // 32 hex digits from 16 random bytes.
        val token = randomHex(16)
        tokens[token] = user.id
        return ok(obj("token" to token, "user_info" to userInfo(user), "free_time" to 0, "new_user" to isNew, "now_time" to fmt(now())))
    }

    private fun heartBeat(r: Req): JsonElement {
        // Only the token header counts here; a user_id header alone gets 403.
        val user = tokenUser(r) ?: return fail("用户在其他地方登录或登录过期", 403)
        return ok(userInfo(user))
    }

    private fun deleteAccount(r: Req): JsonElement {
        // Tries the user_id header before the token, the opposite order to currentUser.
        val user = (r.header("user_id")?.let { users[it] } ?: currentUser(r)) ?: return fail("用户不存在", 403)
        val key = "${user.phone}|$DELETE"
        // Needs the delete_account code sent to that user's phone, passed in the body.
        if (r.body.str("code").isEmpty() || codes[key] != r.body.str("code")) return fail("验证码错误")
        codes.remove(key)
        // Removes the account, its sessions and its bindings; its orders and accelerations stay.
        users.remove(user.id)
        tokens.values.removeIf { it == user.id }
        bindings.removeIf { it.str("user_id") == user.id }
        return ok(msg = "账号已注销")
    }

    /** The user whose session the request's token header is. */
    private fun tokenUser(r: Req): User? = r.header("token")?.let { tokens[it] }?.let { users[it] }

    /** The user a request is made for: its token header, else its user_id header. */
    private fun currentUser(r: Req): User? =
        if (r.header("token") != null) tokenUser(r) else r.header("user_id")?.let { users[it] }

    /**
     * Runs block for the calling user, or fails with code 403 when neither header names one.
     */
    private fun withUser(r: Req, block: (User) -> JsonElement): JsonElement =
        currentUser(r)?.let(block) ?: fail("用户在其他地方登录或登录过期", 403)

    private fun withRouter(r: Req, mac: String, block: (User, JsonObject) -> JsonElement): JsonElement = withUser(r) { u ->
        val router = router(mac)
        // The router must exist and be bound to this user, compared by canonical MAC.
        if (router == null || bindings.none { canon(it.str("route_mac")) == canon(mac) && it.str("user_id") == u.id }) fail("您未绑定该路由器")
        else block(u, router)
    }

    private fun userInfo(u: User): JsonObject {
        val now = now()
        // Seconds left, clamped at 0, reported as whole minutes: 7200 seconds left gives
        // vpn_special_time 120.
        val left = (u.vipUntil - now).coerceAtLeast(0)
        // Date fields are formatted times, or empty when that timestamp was never set.
        return obj("nick_name" to u.nick, "user_account" to u.phone, "user_id" to u.id, "user_status" to 1, "head_image_url" to "",
            "user_type" to if (u.business) "商业版" else "个人版", "total_minutes" to "0", "vpn_special_time" to left / 60,
            "pc_vip_time" to if (u.vipUntil > 0) fmt(u.vipUntil) else "", "mobile_vip_time" to if (u.vipUntil > 0) fmt(u.vipUntil) else "", "cur_timestamp" to now,
            "exchange_coin" to u.coins, "device_limit" to u.deviceLimit,
            "start_mobile_time" to if (u.vipFrom > 0) fmt(u.vipFrom) else "", "expired_mobile_time" to if (u.vipUntil > 0) fmt(u.vipUntil) else "")
    }

    // ---- orders ----

    private fun products(type: Int?): List<JsonObject> =
        seed.getAsJsonObject("products").getAsJsonArray(type.toString())?.map { it.asJsonObject } ?: emptyList()

    /**
     * Searches every product list in the seed and returns the product with its list key as the vip
     * type; keys must be numeric, and the first match wins if ids repeat.
     */
    private fun findProduct(id: Int): Pair<Int, JsonObject>? = seed.getAsJsonObject("products").entrySet()
        .firstNotNullOfOrNull { (type, list) -> list.asJsonArray.map { it.asJsonObject }.firstOrNull { it.int("id") == id }?.let { type.toInt() to it } }

    /**
     * Fixed empty fields first, then every seed field added over them.
     */
    private fun product(p: JsonObject) = obj("act_name" to "", "apple_id" to "", "discount_text" to "", "google_id" to "", "product_desc" to "").apply {
        p.entrySet().forEach { (k, v) -> add(k, v) }
    }

    private fun submit(u: User, b: JsonObject): JsonElement {
        val (type, product) = findProduct(b.int("product_id")) ?: return fail("商品不存在")
        // Only type 21 is sold per device; every other type counts as one.
        val devices = if (type == 21) b.int("device_limit") else 1
        if (devices < 1) return fail("请选择设备数")
        val payWay = b.str("pay_way")
        // Only the two mobile pay_way values are accepted.
        if (payWay != "ali_mobile" && payWay != "wx_mobile") return fail("不支持的支付方式")
        val total = product.double("product_price") * devices
        // Coins cover at most the total rounded up and at most the balance: 19.9 for 3 devices is
        // 59.7, so a balance of 100 uses 60 coins and leaves amount 0.
        val coins = if (b.get("use_exchange_coin")?.takeIf { !it.isJsonNull }?.asBoolean == true) minOf(u.coins, ceil(total).toInt()) else 0
        val amount = (total - coins).coerceAtLeast(0.0)
        // RT, the local time to the second, then the shared counter, which keeps two orders in the
        // same second apart.
        val sn = "RT" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.now().atZone(ZoneId.systemDefault())) + ids.incrementAndGet()
        // Coins are only reserved here; markPaid deducts them.
        orders += Order(sn, u.id, product, type, devices, coins, amount, payWay, b.str("gift"))
        log("order $sn: ${product.str("product_name")} x$devices, ${"%.2f".format(amount)} by $payWay (unpaid)")
        val nonce = randomHex(8)
        val stamp = now().toString()
        // The reply carries both a payment string and prepay-style fields built from the same sn.
        return ok(obj("ret" to "out_trade_no=$sn&total_amount=${"%.2f".format(amount)}&subject=${product.str("product_name")}",
            "sn" to sn, "appId" to "YOUR_WECHAT_APP_ID", "nonceStr" to nonce, "package" to "Sign=WXPay", "prepayId" to "wx$sn",
            "sign" to md5("$sn&$nonce&$stamp&key=$SIGN_KEY"), "timeStamp" to stamp))
    }

    private fun grant(u: User, product: JsonObject, type: Int, devices: Int) {
        val now = now()
        if (type == 21) {
            // A live business plan bought again for another device count is rescaled to keep
            // device-time equal: 10 days for 2 devices becomes 5 days for 4, before the product's
            // hours are added.
            if (u.business && u.deviceLimit > 0 && u.vipUntil > now && devices != u.deviceLimit)
                u.vipUntil = now + (u.vipUntil - now) * u.deviceLimit / devices
            u.business = true
            u.deviceLimit = devices
        }
        // An expired or unset plan restarts from now; a live one is extended from its end.
        if (u.vipUntil < now) { u.vipUntil = now; u.vipFrom = now }
        u.vipUntil += product.int("expired_time_hours") * 3600L
    }

    private fun coinPay(u: User, b: JsonObject): JsonElement {
        val (type, product) = findProduct(b.int("product_id")) ?: return fail("商品不存在")
        val devices = if (type == 21) b.int("device_limit") else 1
        if (devices < 1) return fail("请选择设备数")
        // Rounded up to whole coins: 19.9 for one device costs 20.
        val cost = ceil(product.double("product_price") * devices).toInt()
        // Nothing is deducted when the balance is short.
        if (u.coins < cost) return fail("余额不足")
        u.coins -= cost
        grant(u, product, type, devices)
        return ok(msg = "支付成功")
    }

    private fun changeLimit(u: User, devices: Int): JsonElement {
        val left = u.vipUntil - now()
        // Needs a live business plan.
        if (!u.business || u.deviceLimit <= 0 || left <= 0) return fail("当前没有商业版套餐")
        if (devices < 1) return fail("设备数不能小于1")
        // Counts devices marked bound on routers this user owns; the limit cannot drop below that
        // count.
        val bound = routers.values.sumOf { r -> if (ownerOf(r.str("mac")) == u.id) r.getAsJsonArray("devices").count { it.asJsonObject.bool("binding") } else 0 }
        if (bound > devices) return fail("已绑定${bound}台设备，请先解绑")
        // Same device-time rule as grant: 10 days at 2 devices becomes 5 days at 4, or 20 at 1.
        val newLeft = left * u.deviceLimit / devices
        // A change leaving under an hour is refused.
        if (newLeft < 3600) return fail("调整后有效期不足1小时")
        u.vipUntil = now() + newLeft
        u.deviceLimit = devices
        return ok(msg = "修改成功")
    }

    // ---- routers ----

    private fun ownerOf(mac: String) = bindings.firstOrNull { canon(it.str("route_mac")) == canon(mac) }?.str("user_id")

    private fun history(mac: String): JsonElement {
        // An unbound router reports had_binding false, with its stored MAC and model when known,
        // else the MAC as given.
        val b = bindings.firstOrNull { canon(it.str("route_mac")) == canon(mac) }
            ?: return ok(obj("created_at" to "", "had_binding" to false, "id" to 0, "phone" to "", "route_mac" to (router(mac)?.str("mac") ?: mac),
                "route_name" to (router(mac)?.str("model") ?: ""), "user_id" to ""))
        return ok(obj("created_at" to b.str("created_at"), "had_binding" to true, "id" to b.int("id"), "phone" to b.str("phone"),
            "route_mac" to b.str("route_mac"), "route_name" to b.str("route_name"), "user_id" to b.str("user_id")))
    }

    private fun bind(u: User, b: JsonObject): JsonElement {
        val router = router(b.str("route_mac")) ?: return fail("路由器不存在")
        // sn and web_password are each compared only when the request sends one.
        if (b.str("sn").isNotEmpty() && b.str("sn") != router.str("sn")) return fail("SN校验失败")
        if (b.str("web_password").isNotEmpty() && b.str("web_password") != router.str("webpw")) return fail("管理密码错误")
        val old = bindings.firstOrNull { canon(it.str("route_mac")) == canon(router.str("mac")) }
        if (old != null) {
            // Binding one's own router again succeeds without a new record.
            if (old.str("user_id") == u.id) return ok(msg = "您已经绑定了此设备")
            // Another user's binding is taken over; that user gets an event 2 notice on their next
            // notify call.
            bindings.remove(old)
            users[old.str("user_id")]?.notify?.add(obj("event" to 2, "mac" to router.str("mac"), "route_name" to router.str("model"),
                "timestamp" to now().toInt()))
        }
        // The record keeps the router's own MAC spelling, not the request's.
        bindings += obj("id" to ids.incrementAndGet(), "route_mac" to router.str("mac"), "route_name" to router.str("model"),
            "user_id" to u.id, "phone" to u.phone, "created_at" to fmt(now()), "updated_at" to fmt(now()))
        // binding a business router makes the account a business one (the app's upgrade dialog says so)
        if (router.str("model") == "jin_b") u.business = true
        return ok(msg = "绑定成功")
    }

    /**
     * Only the caller's own record with that id is removed.
     */
    private fun unbind(u: User, id: Int): JsonElement =
        if (bindings.removeIf { it.int("id") == id && it.str("user_id") == u.id }) ok(msg = "解绑成功") else fail("绑定记录不存在")

    private fun routerItem(b: JsonObject): JsonObject {
        // Never null: bindings are made only for routers in the map, and no router is ever
        // removed.
        val r = router(b.str("route_mac"))!!
        return obj("created_at" to b.str("created_at"), "id" to b.int("id"), "route_mac" to r.str("mac"), "route_name" to r.str("model"),
            "status" to if (r.bool("online")) "online" else "offline", "updated_at" to b.str("updated_at"), "user_id" to b.str("user_id"),
            // model: a partner router's plug-in name (route/plugin, router_plugin_version), a jin box's model
            "version" to r.str("version"), "is_jin" to r.bool("is_jin"), "model" to r.str(if (r.bool("is_jin")) "model" else "route_name"),
            "fwversion" to r.str("version"))
    }

    /**
     * time is read with asLong, so every device needs one; seeded and added devices get it.
     */
    private fun client(d: JsonObject) = obj("hostname" to d.str("hostname"), "id" to d.int("id"), "interface" to d.str("interface"),
        "ip" to d.str("ip"), "mac" to d.str("mac"), "online" to d.bool("online"), "binding" to d.bool("binding"),
        "time" to d.get("time").asLong, "os" to d.str("os"))

    private fun bindDevices(u: User, router: JsonObject, b: JsonObject): JsonElement {
        val devices = router.getAsJsonArray("devices").map { it.asJsonObject }
        // ids to unbind and MAC records to bind; either may be missing.
        val unbind = b.getAsJsonArray("ids")?.map { it.asInt }?.toSet() ?: emptySet()
        val bind = b.getAsJsonArray("bindings")?.map { it.asJsonObject } ?: emptyList()
        // Bound devices that stay, plus new MACs not already bound and staying: limit 2 with A and
        // B bound, unbinding A and binding C gives 1 + 1 = 2, which passes.
        val after = devices.count { it.bool("binding") && it.int("id") !in unbind } +
            bind.count { n -> devices.none { canon(it.str("mac")) == canon(n.str("mac")) && it.bool("binding") && it.int("id") !in unbind } }
        // Checked before any change, so a refused request leaves every device as it was.
        if (after > u.deviceLimit) return fail("超出套餐设备数（${u.deviceLimit}台）")
        devices.filter { it.int("id") in unbind }.forEach { it.addProperty("binding", false) }
        for (n in bind) {
            // A MAC the router does not know is added as a new online device with a fresh id.
            val d = devices.firstOrNull { canon(it.str("mac")) == canon(n.str("mac")) } ?: n.deepCopy().also {
                it.addProperty("id", ids.incrementAndGet()); it.addProperty("online", true); it.addProperty("time", now())
                router.getAsJsonArray("devices").add(it)
            }
            d.addProperty("binding", true)
        }
        return ok(msg = "操作成功")
    }

    private fun renameDevice(u: User, id: Int, hostname: String): JsonElement {
        // Only devices on routers the caller owns can be renamed.
        val d = routers.values.filter { ownerOf(it.str("mac")) == u.id }.flatMap { it.getAsJsonArray("devices") }
            .map { it.asJsonObject }.firstOrNull { it.int("id") == id } ?: return fail("设备不存在")
        if (hostname.isBlank()) return fail("名称不能为空")
        d.addProperty("hostname", hostname)
        return ok(msg = "修改成功")
    }

    /** route/tun: start (AccReq body) or, with service "stop", stop (StopReq body) an acceleration. */
    private fun tun(r: Req): JsonElement {
        // Only the token header counts; the router comes from the route_mac header, not the body.
        val user = tokenUser(r) ?: return fail("用户在其他地方登录或登录过期", 403)
        val mac = r.header("route_mac") ?: ""
        val router = router(mac)
        if (router == null || ownerOf(mac) != user.id) return fail("您未绑定该路由器")
        // The service header stop removes the acceleration with the body's ID.
        if (r.header("service") == "stop") {
            return if (accs.removeIf { canon(it.str("route_mac")) == canon(mac) && it.int("ID") == r.body.int("ID") }) ok(msg = "已停止")
            else fail("加速记录不存在")
        }
        val device = router.getAsJsonArray("devices").map { it.asJsonObject }.firstOrNull { canon(it.str("mac")) == canon(r.body.str("client")) }
            ?: return fail("设备不存在")
        if (!device.bool("online")) return fail("设备不在线")
        // game_id is compared as text, across both game lists.
        val game = (games() + nsGames()).firstOrNull { it.int("game_id").toString() == r.body.str("game_id") } ?: return fail("游戏不存在")
        val area = r.body.str("area_id").toIntOrNull()
        // The area must exist and be one of the game's servers.
        val server = server(area)?.takeIf { s -> game.getAsJsonArray("servers").any { it.asInt == area } } ?: return fail("区服不存在")
        // VIP servers need an unexpired plan, failing with code 1002.
        if (server.int("is_vip") == 1 && user.vipUntil <= now()) return fail("会员已过期", 1002)
        // Starting again for the same client replaces its earlier acceleration.
        accs.removeIf { canon(it.str("route_mac")) == canon(mac) && canon(it.getAsJsonObject("client").str("mac")) == canon(device.str("mac")) }
        // The router reports the tunnel's line as result.msg: avg delay (ms), loss and rate (%, answered) to a node of the server.
        val node = nodesOf(area!!).firstOrNull() ?: return fail("线路不存在")
        val times = (1..3).mapNotNull { udpPing(node.str("node_ip")) }
        // Loss in whole percent of three pings: one answer gives (3 - 1) * 100 / 3 = 66 and rate
        // 34; none gives avg 999 and loss 100.
        val loss = (3 - times.size) * 100 / 3
        val line = obj("avg" to (if (times.isEmpty()) 999 else times.average().toInt()), "loss" to loss, "rate" to 100 - loss)
        // result.msg holds the line object serialized to a JSON string.
        val acc = obj("ID" to ids.incrementAndGet(), "area_id" to area, "client" to client(device), "file" to false,
            "game_id" to r.body.str("game_id"), "result" to obj("code" to 0, "msg" to gson.toJson(line)), "route_mac" to router.str("mac"),
            "channel" to r.body.str("channel"), "user_id" to user.id)
        accs += acc
        log("router ${router.str("mac")}: accelerate ${device.str("hostname")} ${game.str("game_name")} / ${server.str("zh_name")}")
        return ok(obj("code" to 0, "data" to acc, "msg" to "加速成功"))
    }

    private fun deviceService(r: Req): JsonElement {
        val user = tokenUser(r) ?: return fail("用户在其他地方登录或登录过期", 403)
        val mac = r.header("route_mac") ?: ""
        val router = router(mac)
        if (router == null || ownerOf(mac) != user.id) return fail("您未绑定该路由器")
        // Only the version service is supported: it sets the router's version to the latest one.
        if (r.header("service") != "version") return fail("不支持的服务")
        if (!router.bool("online")) return fail("路由器不在线")
        // jin boxes other than jin_b take the firmware version; the rest take their model's
        // plug-in version, keeping the current one when the model has none.
        val latest = if (router.bool("is_jin") && router.str("model") != "jin_b") seed.getAsJsonObject("fw_version").str("version")
        else seed.getAsJsonObject("plugin_versions").getAsJsonObject(router.str("model"))?.str("plugin_version") ?: router.str("version")
        router.addProperty("version", latest)
        log("router ${router.str("mac")}: upgraded to $latest")
        return ok(msg = "升级指令已下发")
    }

    private fun props(r: Req): JsonElement {
        val router = router(r.header("route_mac") ?: "") ?: return fail("路由器不存在")
        val sn = r.header("sn")
        // With an sn header the sn must match; without one, the caller must own the router.
        if (if (sn != null) sn != router.str("sn") else ownerOf(router.str("mac")) != currentUser(r)?.id) return fail("SN校验失败")
        // No props header means WIFI.
        return when (r.header("props") ?: "WIFI") {
            "WIFI" -> ok(obj("WIFI" to listOf(router.getAsJsonObject("wifi"))))
            "WEBPW" -> ok(obj("WEBPW" to router.str("webpw")))
            else -> fail("不支持的属性")
        }
    }

    private fun qrCode(r: Req): JsonElement {
        val router = router(r.header("mac") ?: "") ?: return fail("路由器不存在")
        // The sn header must equal the router's sn.
        if (r.header("sn") != router.str("sn")) return fail("SN校验失败")
        return ok("https://api.router.example/bind?mac=${router.str("mac")}&sn=${router.str("sn")}")
    }

    /**
     * ${'$'} puts a literal dollar sign in the script; the script succeeds only when its first
     * argument equals the plug-in name from the path.
     */
    private fun installScript(name: String, plugin: JsonObject) = """
        |#!/bin/sh
        |# plug-in installer served by the cloud API stand-in
        |ROUTE_NAME="$name"
        |PLUGIN_VERSION="${plugin.str("plugin_version")}"
        |[ "${'$'}1" = "${'$'}ROUTE_NAME" ] || { echo "当前路由器型号不支持"; exit 1; }
        |echo "安装完成"
        |""".trimMargin()

    /**
     * Only the path of each file_url is compared, so any host that reaches this server gets the
     * download.
     */
    private fun downloadSize(path: String): Int? = listOf("fw_version", "app_update").map { seed.getAsJsonObject(it) }
        .firstOrNull { java.net.URI(it.str("file_url")).path == path }?.int("file_size")

    // ---- games and nodes ----

    private fun games() = seed.getAsJsonArray("games").map { it.asJsonObject }
    private fun nsGames() = seed.getAsJsonArray("ns_games").map { it.asJsonObject }
    /**
     * An unknown or null id gives null.
     */
    private fun server(id: Int?) = seed.getAsJsonArray("servers").map { it.asJsonObject }.firstOrNull { it.int("id") == id }

    /**
     * Fixed defaults for fields the handlers never vary; server ids missing from the seed are
     * dropped.
     */
    private fun game(g: JsonObject) = obj("appid" to "", "cn2_down_stream" to 0, "domain_confuse" to 0, "down_stream" to 0,
        "game_cover" to "", "game_cover_url" to "", "game_icon" to "", "game_id" to g.int("game_id"), "game_name" to g.str("game_name"),
        "game_package" to "", "game_status" to 1, "game_url" to "", "home_type" to 0, "is_appointment" to false, "is_speed" to 1,
        "is_speed_gp" to 0, "node_priority" to 0, "support_double_channel" to 0, "udp_size" to 0, "up_stream" to 0, "pinyin" to "",
        "servers" to g.getAsJsonArray("servers").mapNotNull { server(it.asInt) }.map { s ->
            obj("en_name" to s.str("en_name"), "id" to s.int("id"), "is_vip" to s.int("is_vip"), "remark" to "",
                "speed_ip" to "", "speed_ips" to emptyList<String>(), "zh_name" to s.str("zh_name"))
        })

    private fun gameDetail(os: String, id: Int): JsonElement {
        // os switch selects the switch game list; other values filter the phone games by their os
        // array, ignoring case.
        val list = if (os.lowercase() == "switch") nsGames() else games().filter { g -> g.getAsJsonArray("os").any { it.asString == os.lowercase() } }
        return list.firstOrNull { it.int("game_id") == id }?.let { ok(game(it)) } ?: fail("游戏不存在")
    }

    /**
     * Null unless the game exists and lists the server among its servers.
     */
    private fun gameServer(gameId: Int, serverId: Int?): JsonObject? = (games() + nsGames()).firstOrNull { it.int("game_id") == gameId }
        ?.takeIf { g -> g.getAsJsonArray("servers").any { it.asInt == serverId } }?.let { server(serverId) }

    private fun nodesOf(serverId: Int) = seed.getAsJsonArray("nodes").map { it.asJsonObject }
        .filter { n -> n.getAsJsonArray("servers").any { it.asInt == serverId } }

    /**
     * Replies in the pc shape; all nodes go in the first tier, numbered from 1 in node_num and
     * from 0 in sort.
     */
    private fun nodes(gameId: Int, serverId: Int): JsonElement {
        val server = gameServer(gameId, serverId) ?: return pcFail("线路不存在")
        val list = nodesOf(serverId).mapIndexed { i, n ->
            obj("MachineId" to n.str("MachineId"), "circuit" to n.str("circuit"), "circuit_id" to 1, "enter_add" to n.str("node_ip"),
                "id" to n.str("id"), "is_open_vpn" to 1, "node_ip" to n.str("node_ip"), "node_name" to n.str("node_name"), "node_num" to i + 1,
                "node_type" to 1, "out_add" to n.str("node_ip"), "province" to 0, "sort" to i)
        }
        return pc(obj("icmp" to "", "id" to serverId, "is_all_server" to 0, "name" to server.str("zh_name"), "node" to JsonArray(),
            "node_new" to obj("one" to list, "two" to emptyList<Any>(), "three" to emptyList<Any>()), "over_time" to "",
            "special_host" to "", "speed_ip_type" to 0, "yb_game_area_id" to serverId))
    }

    /** Delay measured now with the node's UDP echo (port 8000); no echo in 500 ms counts as lost. */
    private fun speedIps(gameId: Int, areaId: Int): JsonElement {
        gameServer(gameId, areaId) ?: return pcFail("线路不存在")
        // Each node is pinged three times while the request waits, up to 1.5 s per unreachable
        // node, under the lock.
        return pc(nodesOf(areaId).map { n ->
            val times = (1..3).mapNotNull { udpPing(n.str("node_ip")) }
            // packet is the loss percentage as text, 66 for one answer in three.
            obj("delay" to (if (times.isEmpty()) "999" else times.average().toLong().toString()), "node_ip_list" to listOf(n.str("node_ip")),
                "node_name" to n.str("MachineId"), "packet" to ((3 - times.size) * 100 / 3).toString())
        })
    }

    /**
     * Round-trip milliseconds for one byte sent to port 8000; a timeout after 500 ms or any other
     * error gives null.
     */
    private fun udpPing(ip: String): Long? = try {
        DatagramSocket().use { s ->
            s.soTimeout = 500
            val start = System.nanoTime()
            s.send(DatagramPacket(byteArrayOf(1), 1, InetAddress.getByName(ip), 8000))
            s.receive(DatagramPacket(ByteArray(64), 64))
            (System.nanoTime() - start) / 1_000_000
        }
    } catch (e: Exception) { null }

    private fun nsConfig(gameId: Int?, serverId: Int?): JsonElement {
        // A null or unknown game fails here, so gameId is not null below.
        if (nsGames().none { it.int("game_id") == gameId }) return fail("游戏不存在")
        val server = gameServer(gameId!!, serverId) ?: return fail("区服不存在")
        val config = obj("acc_config" to obj("download_proxy_addr" to "", "http_proxy_addr" to "", "socks5_proxy_addr" to "",
            "user_name" to "", "user_pwd" to "", "up_rate" to 600, "down_rate" to 600, "log_level" to "warning", "is_wifi" to false),
            "download_domain_regex" to seed.getAsJsonArray("download_domain_regex"),
            "game_server_addr" to (server.getAsJsonObject("game_server_addr") ?: obj("tcp_addr" to emptyList<String>(), "udp_addr" to emptyList<String>())))
        // The reply data is this config as JSON, AES/CBC/PKCS5-encrypted with AES_KEY and AES_IV,
        // then Base64-encoded.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(AES_KEY.toByteArray(Charsets.ISO_8859_1), "AES"), IvParameterSpec(AES_IV.toByteArray()))
        return ok(Base64.getEncoder().encodeToString(cipher.doFinal(gson.toJson(config).toByteArray())))
    }

    /** SOCKS5 credentials for a signed request of a signed-in user, for a node of the chosen server. */
    private fun verifyAccelerate(b: JsonObject): JsonElement {
        fun socks5(code: Int, message: String, user: String = "", pass: String = "") =
            obj("code" to code, "message" to message, "username" to user, "password" to pass)
        // Signs every field except UNSIGNED and empty texts, objects and arrays as JSON text, each
        // key=value sorted, joined with & and followed by &key= and the key: fields mode 5 and
        // userId abc give mode=5&userId=abc plus that suffix.
        val signed = b.entrySet().filter { (k, v) -> k !in UNSIGNED && !(v.isJsonPrimitive && v.asString.isEmpty()) }
            .map { (k, v) -> "$k=${if (v.isJsonPrimitive) v.asString else v.toString()}" }.sorted()
            .joinToString("&", postfix = "&key=$SIGN_KEY")
        // The MD5 hex is uppercased before comparing, so a lowercase sign fails.
        if (md5(signed).uppercase(Locale.US) != b.str("sign")) return socks5(1001, "签名错误")
        // The token must be a live session of the same userId the body names.
        val user = users[tokens[b.str("token")] ?: ""]?.takeIf { it.id == b.str("userId") } ?: return socks5(403, "登录已过期")
        // The node must match both id and IP.
        val node = seed.getAsJsonArray("nodes").map { it.asJsonObject }.firstOrNull { it.str("id") == b.str("nodeId") && it.str("node_ip") == b.str("nodeIp") }
            ?: return socks5(1003, "节点不存在")
        // gameAreaId, else serverId; without either the server checks are skipped.
        val area = (b.get("gameAreaId") ?: b.get("serverId"))?.takeIf { !it.isJsonNull }?.asInt
        if (area != null) {
            val server = gameServer(b.int("gameId"), area) ?: return socks5(1004, "区服不存在")
            if (node.getAsJsonArray("servers").none { it.asInt == area }) return socks5(1003, "节点不存在")
            if (server.int("is_vip") == 1 && user.vipUntil <= now()) return socks5(1002, "会员已过期")
        }
        // u, the user id, then six random hex digits.
        val name = "u${user.id}${randomHex(3)}"
        val pass = randomHex(8)
        // Kept for socksAccepts; asking again issues another pair without dropping the old one.
        socks[name] = pass
        return socks5(0, "ok", name, pass)
    }

    // ---- helpers ----

    private fun ok(data: Any? = null, msg: String = "ok") = obj("code" to 0, "msg" to msg, "data" to data)
    /**
     * Failures repeat msg as info and default to code 1001.
     */
    private fun fail(msg: String, code: Int = 1001) = obj("code" to code, "msg" to msg, "info" to msg)
    /**
     * The pc shape the node paths use: info instead of msg, result instead of data.
     */
    private fun pc(result: Any?) = obj("code" to 0, "info" to "ok", "result" to result)
    private fun pcFail(msg: String) = obj("code" to 1001, "info" to msg)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        // Null values are left out; JsonElements go in as they are, anything else through Gson, so
        // lists become arrays.
        pairs.forEach { (k, v) -> if (v != null) add(k, v as? JsonElement ?: gson.toJsonTree(v)) }
    }

    /**
     * Missing or null gives empty text; objects and arrays give their JSON text.
     */
    private fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
    /**
     * Parsed as a double and truncated, so 5.9 gives 5; non-numbers give 0.
     */
    private fun JsonObject.int(k: String) = str(k).toDoubleOrNull()?.toInt() ?: 0
    private fun JsonObject.double(k: String) = str(k).toDoubleOrNull() ?: 0.0
    /**
     * True only for the boolean true or the text true.
     */
    private fun JsonObject.bool(k: String) = str(k) == "true"

    /** MACs compare without case or separators (the router says aa:bb:…, the cloud AA-BB-…). */
    private fun canon(mac: String) = mac.uppercase(Locale.US).filter { it.isLetterOrDigit() }
    /**
     * Epoch seconds, the unit of every stored timestamp here.
     */
    private fun now() = System.currentTimeMillis() / 1000
    private fun fmt(epoch: Long) = TIME.format(Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()))
    /**
     * Two hex digits per random byte.
     */
    private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun log(s: String) = println("[cloud-stub] $s")

    private fun reply(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        // -1 tells HttpServer there is no body; otherwise the exact length is sent.
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
