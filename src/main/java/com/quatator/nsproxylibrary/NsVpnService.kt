/*
 * Runs an Android VPN service that establishes a tunnel interface, starts a native proxy engine
 * with the given configuration, and keeps a separate control TCP connection to the proxy host. A
 * "start" intent puts the service in the foreground and opens the control socket on a coroutine.
 * It then handshakes through sendMessage, builds the VPN, and launches the native engine on its
 * own thread plus a periodic heartbeat. Replies read from the socket reach sendMessage through a
 * rendezvous Channel, but only while the volatile isWaitData flag is set, so a request and its
 * reply are paired by timing rather than by any id. A "stop" intent halts the engine and kills the
 * process.
 */
package com.quatator.nsproxylibrary

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.RemoteException
import android.util.Log

import androidx.core.app.NotificationCompat

import com.blankj.utilcode.util.JsonUtils
import com.google.gson.Gson

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class NsVpnService : VpnService() {

    /**
     * Unbuffered (rendezvous) channel: the read loop's send suspends until sendMessage's polling
     * tryReceive takes the value, so a reply nobody collects keeps the read loop suspended.
     */
    private val channel: Channel<ByteArray> = Channel()
    /**
     * Written on sendMessage's coroutine and read on the socket reader coroutine, both on
     * Dispatchers.IO threads, hence volatile; while false, incoming data is dropped instead of
     * sent to channel.
     */
    @Volatile
    private var isWaitData = false
    /**
     * Held so startHeartbeat and onDestroy can cancel the previous heartbeat loop before it keeps
     * sending.
     */
    private var heartbeatJob: Job? = null

    /**
     * Set inside the socket's use block and read by handshake and sendMessage; after the socket
     * closes it still refers to the closed socket, which handshake checks through isClosed.
     */
    private var tcpSocket: Socket? = null

    companion object {
        // Loads the native 'nsProxy' library.
        init {
            // Runs when the class is first loaded, before any call to the external startNsProxy or
            // StopNsProxy.
            System.loadLibrary("nsProxy")
        }
    }

    /**
     * Assigned in onCreate; until then protectSocket's safe call does nothing.
     */
    var vpnService: VpnService? = null
    /**
     * Becomes true only after the connect step of handshake gets a reply and false when the read
     * loop hits end of stream; the heartbeat sends only while it is true.
     */
    var isConnected = false
    /**
     * Chooses which connect request handshake sends; only this class can change it.
     */
    var isReConnect = false
        private set

    override fun onCreate() {
        vpnService = this
        super.onCreate()
    }

    override fun onDestroy() {
        heartbeatJob?.cancel()
        super.onDestroy()
        Log.d("testtun", "onDestroy")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.d("testtun", "onLowMemory")
    }

    override fun onRevoke() {
        super.onRevoke()
        Log.d("testtun", "onRevoke")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d("testtun", "onTrimMemory")
    }


    /**
     * Excludes the given descriptor from the tunnel so that socket's traffic does not route back
     * into the VPN.
     */
    fun protectSocket(fd: Int) {
        "protectSocket : $fd".logD()
        vpnService?.protect(fd)
    }

    /**
     * Forwards only the numeric result, as a string, to the host app; msg is only logged.
     */
    fun onNsProxyEvent(result: Int, msg: String) {
        Log.d("onNsProxyEvent", "Result: $result, msg: $msg")
        triggerCallbackToMainApp(result.toString())
    }

    /**
     * Walks ServerSocket.impl, then SocketImpl.fd, then FileDescriptor.descriptor by reflection to
     * reach the raw int for protect; any exception along the way, such as a missing field or a
     * null impl, returns false.
     */
    fun protectServerSocket(serverSocket: ServerSocket): Boolean {
        try {
            val implField = ServerSocket::class.java.getDeclaredField("impl")
            implField.isAccessible = true
            val impl = implField.get(serverSocket)

            // 获取 SocketImpl 的 FileDescriptor
            val fdField = impl.javaClass.getDeclaredField("fd")
            fdField.isAccessible = true
            val fd = fdField.get(impl) as FileDescriptor

            // 获取 FileDescriptor 的整型文件描述符
            val fdIntField = FileDescriptor::class.java.getDeclaredField("descriptor")
            fdIntField.isAccessible = true
            val fdInt = fdIntField.getInt(fd)

            // 调用 protect 方法保护 Socket
            return protect(fdInt)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Replaced on every onStartCommand from the "main_app_messenger" extra, so an intent without
     * it leaves callbacks with nowhere to go.
     */
    private var mainAppMessenger: Messenger? = null

    /**
     * Sends what=1 with the string under "vpn_data_key"; when no messenger is set nothing happens,
     * and a RemoteException from a gone receiver is only logged.
     */
    fun triggerCallbackToMainApp(data: String) {
        // 确保 messenger 连接有效
        mainAppMessenger?.let { messenger ->
            // 创建消息对象（Message.what 是消息标识符，这里简单设置为 1）
            val msg = Message.obtain(null, 1)

            // 消息数据通过 Bundle 传递
            val bundle = Bundle()
            bundle.putString("vpn_data_key", data)
            msg.data = bundle

            try {
                // 通过 Messenger 向 MainApp 发送消息
                messenger.send(msg)
                Log.d("VpnService", "Sent callback to MainApp with data: $data")
            } catch (e: RemoteException) {
                Log.e("VpnService", "Error sending message to MainApp", e)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 调用 onStartCommand 方法
        super.onStartCommand(intent, flags, startId)

        // 获取主应用传递过来的 Messenger
        mainAppMessenger = intent?.getParcelableExtra("main_app_messenger")

        if (intent != null) {
            if (intent.getStringExtra("action") == "start"){
                val configData = intent.getSerializableExtra("config") as NsConfigData
                val channelName = "nsProxy"
                // The channel is created before the notification because startForeground needs the
                // channel to already exist on Android 8 and later.
                initNotificationChannel(channelName)
                createNotification(channelName)

                // Control connection runs off the main thread while the VPN setup below proceeds
                // at the same time.
                MainScope().launch(Dispatchers.IO) {
                    try {
                    // Keeps only the text before the first colon, so "host:1080" gives "host"; the
                    // configured port is ignored and the socket uses 9999.
                    val tcpIp = configData.acc_config.socks5_proxy_addr.split(":").first()
                    Log.d("testtun", "socket  ip: $tcpIp ")
                    val user_name = configData.acc_config.user_name
                    val user_pwd = configData.acc_config.user_pwd

                        val s = Socket(tcpIp, 9999)
                        // Protected before any bytes are sent so control traffic stays outside the
                        // tunnel.
                        protect(s)
                        // use closes the socket whether the read loop ends normally or throws.
                        s.use {
                            tcpSocket = it
                            // handshake starts its own coroutine and returns at once, so this read
                            // loop is what delivers the handshake's replies.
                            handshake(tcpIp, user_name, user_pwd)
                            val out = PrintWriter(s.getOutputStream())
                            val inData: InputStream = s.getInputStream()
                            // Each read copies only the first length bytes, so the 0xFF fill never
                            // reaches a reply.
                            val buff = ByteArray(1024) { 0xFF.toByte() }
                            var length: Int = -1
                            // read blocks until data arrives and returns -1 when the server closes
                            // the stream, which ends the loop.
                            while (inData.read(buff).also { length = it } != -1) {
                                val array: MutableList<Byte> = ArrayList()
                                for (i in 0 until length) {
                                    array.add(buff[i])
                                }
                                ("isWaitData=$isWaitData, receive data from server : " + array.toList()).logD()

                                val data = array.toByteArray()
                                // A two-byte reply whose second byte is 1 is logged as an
                                // authentication failure, the same test handshake applies.
                                if (data.size == 2 && data[1].toInt() == 1) {
                                    "auth failed".logD()
                                }
                                // Data arriving while no sendMessage is waiting is discarded, not
                                // queued.
                                if (isWaitData) {
                                channel.send(data)
                                }
                            }
                            // Clearing the flag stops heartbeats once the server has closed the
                            // connection.
                            isConnected = false
                            out.close()
                        }
                    } catch (e: Exception) {  // 捕获所有异常
                        // Any exception, such as a refused connect or a read error, ends the
                        // coroutine without logging.
                        return@launch
                    }
                }
                try {
                    // Null when establish fails or setupVpnConfig catches an exception; the
                    // heartbeat still starts either way.
                    val fd = setupVpnConfig(configData)
                    if (fd != null) {
                        // The thread runs startNsProxy with the JSON configuration; if that call
                        // returns, it logs the descriptor every 5 seconds until the process dies.
                        Thread(Runnable {
                            startNsProxy(configData.toJsonString())
                            while (true) {
                                Thread.sleep(5000)
                                Log.d("testtun", "fd : ${fd.fd}")
                            }
                        }).start()
                    }
                    startHeartbeat()
                    Log.d("testtun", "fd : ${fd?.fd}")
                } catch (e: Exception) {
                    Log.d("testtun", e.message.toString())
                }
            }else if (intent.getStringExtra("action") == "stop"){
                // The native engine is stopped first, then the notification and service go, and
                // killProcess ends the process along with every coroutine and thread started
                // above.
                StopNsProxy()
                stopForeground(true)
                stopSelf()
                Process.killProcess(Process.myPid())
            }

        }

        // If the system kills the service, it restarts it with the last intent, so the start path
        // runs again with the same configuration.
        return START_REDELIVER_INTENT
    }

    /**
     * The first beat comes 10 seconds after start and then every 10 seconds; each beat runs in its
     * own job, so a reply wait of up to 8 seconds does not shift the loop's timing.
     */
    private fun startHeartbeat(){
        heartbeatJob?.cancel()
        heartbeatJob = MainScope().launch(Dispatchers.IO) {
            delay(10000)
            while (true){
                "master send heartbeat".logD()
                if (isConnected) {
                    val job = MainScope().launch(Dispatchers.IO) {
                        val result = sendMessage(byteArrayOf(0x2A, 0x00))
                        if (result != null) {
                        "master heartbeat success, ret=${result.contentToString()}".logD()
                        } else{
                            "master heartbeat fail".logD()
                        }
                    }
                    job.invokeOnCompletion { job.cancel() }
                }
                delay(10000)
            }
        }
    }

    /**
     * Lays out version byte 0x01, user length, user bytes, password length, password bytes; user
     * "ab" and password "xyz" give 8 bytes: 01 02 a b 03 x y z. Lengths pass through toByte, so a
     * 300-byte name is written as 44.
     */
    fun ByteArray.mergeWithPassword(passwordByteArray: ByteArray): ByteArray {
        val authVersion = byteArrayOf(0x01)
        val uLen = byteArrayOf(this.size.toByte())
        val passwordLen = byteArrayOf(passwordByteArray.size.toByte())

        // 创建结果数组
        val result = ByteArray(authVersion.size + uLen.size + this.size + passwordLen.size + passwordByteArray.size)

        // 将数据从各个部分依次复制到 result 数组
        var offset = 0
        System.arraycopy(authVersion, 0, result, offset, authVersion.size)
        offset += authVersion.size
        System.arraycopy(uLen, 0, result, offset, uLen.size)
        offset += uLen.size
        System.arraycopy(this, 0, result, offset, this.size)
        offset += this.size
        System.arraycopy(passwordLen, 0, result, offset, passwordLen.size)
        offset += passwordLen.size
        System.arraycopy(passwordByteArray, 0, result, offset, passwordByteArray.size)

        return result
    }

    /**
     * 依次发送问候、用户名密码认证和连接请求；无回复时 5 秒后重新握手
     */
    private fun handshake(ip: String, username: String, password: String) {
        // Each attempt runs on a new coroutine, and a retry calls handshake again, which launches
        // another one.
        val job = MainScope().launch(Dispatchers.IO) {
            delay(10)
            // The "!= false" test also returns when tcpSocket is null, since null != false is
            // true.
            if (tcpSocket?.isClosed != false) return@launch
            val greetingRet = sendMessage(byteArrayOf(5, 1, 2))
            // With no reply within sendMessage's 8 second wait, the whole sequence restarts from
            // the greeting after 5 seconds, and keeps doing so until the socket is closed.
            if (greetingRet == null) {
                delay(5000)
                handshake(ip, username, password)
                return@launch
            }
            val authRet = sendMessage(username.toByteArray().mergeWithPassword(password.toByteArray()))
            "master connection handshake 1 success".logD()
            if (authRet == null) {
                delay(5000)
                handshake(ip, username, password)
                return@launch
            }
            // An authentication failure stops the handshake without a retry, leaving isConnected
            // false.
            if (authRet.size == 2 && authRet[1].toInt() == 1) {
                "auth failed".logD()
                return@launch
            }
            "master connection handshake 2 success".logD()
            // The reconnect request takes its last two bytes from elements 2 and 3 of 5556
            // converted by Int.toByteArray.
            val connectRet = if (isReConnect) {
                sendMessage(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 5556.toByteArray()[2], 5556.toByteArray()[3]))
            } else {
                sendMessage(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 21, -77))
            }
            // Any non-null reply counts as success; its content is not checked.
            if (connectRet != null) {
                "master connection handshake success".logD()
                isConnected = true
                return@launch
            }
            delay(5000)
            handshake(ip, username, password)
        }
        job.invokeOnCompletion { job.cancel() }
    }

    fun Int.toByteArray(): ByteArray {
        // Byte order and length come from TransformUtils.int2Bytes.
        return TransformUtils.int2Bytes(this)
    }

    /**
     * Changes the array in place and returns the same array: each byte b becomes inv((b + 7) %
     * 256). For example 1 gives 8 and then -9 (0xF7), and since Kotlin's remainder keeps the sign,
     * -10 gives -3 and then 2.
     */
    fun send_data_encrypt(data: ByteArray): ByteArray {
        for (i in data.indices) {
            data[i] = ((data[i] + 7) % 256).inv().toByte()
        }
        return data
    }

    fun String.logD(tag: String = "quatator") {
        Log.d(tag, this)
    }

    /**
     * 通过 tcpSocket 发送消息，waitReturnData 为 true 时最多等待 8 秒从 channel 取回复
     *
     * @param msg
     * @param waitReturnData
     * @return
     */
    private suspend fun sendMessage(msg: ByteArray, waitReturnData: Boolean = true): ByteArray? {
        "new_msg size=${msg.size}".logD()

        var retData: ByteArray? = null
        // Takes at most one reply left suspended by an earlier timed-out request, so it is not
        // mistaken for this request's answer and the read loop is released.
        channel.tryReceive()
        // Set before writing so a reply that arrives quickly is still passed to channel.
        isWaitData = true
        try {

            // With no socket nothing is written and the method returns null.
            tcpSocket?.getOutputStream()?.apply {
                write(msg)
                flush()

                "master connection sendMessage success".logD()
                if (waitReturnData) {
                    val startTime = System.currentTimeMillis()
                    // Polls every 50 ms, because tryReceive on the rendezvous channel succeeds
                    // only when the read loop is already suspended in send; gives up after 8
                    // seconds with retData still null.
                    while (retData == null) {
                        if (System.currentTimeMillis() - startTime > TimeUnit.SECONDS.toMillis(8)) {
                            "master connection sendMessage wait data timeout".logD()
                            break
                        }
                        delay(50)
                        retData = channel.tryReceive().getOrNull()
                    }
                }
            }

        } catch (e: Throwable) {
            // Write failures and other errors are only logged, and the method returns null.
            e.message.toString().logD()
        } finally {
            // Always cleared, so data that arrives after the wait ends is dropped by the read
            // loop.
            isWaitData = false
        }
        "retData=${retData?.contentToString()}".logD()
        return retData
    }

    /**
     * open a text file
     *
     * @param path path of file
     * @return content of file
     */
    fun openText(path: String): String {
        // Sized by available(), read once, and left empty if any exception occurs.
        var content = ""
        try {
            val input = FileInputStream(path)
            val buffer = ByteArray(input.available())
            input.read(buffer)
            content = String(buffer)
            input.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return content
    }

    /**
     * Receives the whole NsConfigData serialized as formatted JSON.
     */
    external fun startNsProxy(json: String)

    /**
     * Gson serializes and JsonUtils.formatJson pretty-prints; any exception yields an empty
     * string, which is then passed on unchanged.
     */
    private fun Any.toJsonString(): String {
        return try {
            JsonUtils.formatJson(Gson().toJson(this))
        } catch (e: Exception) {
            ""
        }
    }

    external fun StopNsProxy()

    private fun createNotification(channel: String) {
        // Tapping the notification sends this service an intent with no extras, so onStartCommand
        // matches neither action and only clears mainAppMessenger.
        val notificationIntent = Intent(this, NsVpnService::class.java)
        val notificationPendingIntent = PendingIntent.getService(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification: Notification = NotificationCompat.Builder(this, channel)
            .setContentTitle("NsProxy")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentIntent(notificationPendingIntent)
            .build()
        // start foreground service
        startForeground(1, notification)

    }

    /**
     * NotificationChannel needs API 26; creating a channel whose id already exists just updates
     * it, so repeated starts do not fail.
     */
    @SuppressLint("NewApi")
    private fun initNotificationChannel(channel: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager;
        notificationManager.createNotificationChannel(
            NotificationChannel(
            channel,
            "name",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        )

    }

    /**
     * Each address is added as a /32, and an IllegalArgumentException for one is printed without
     * stopping the rest.
     */
    private fun addAddressesToVpnBuilder(builder: Builder) {
        val addresses = listOf(
            "198.18.0.1",
            "198.18.0.2",
            "198.18.0.3",
            "198.18.0.4",
            "198.18.0.5",
            "198.18.0.6",
            "198.18.0.7",
            "198.18.0.8",
            "198.18.0.9",
            "198.18.0.10",
            "198.18.0.11",
            "198.18.0.12",
            "198.18.0.13",
            "198.18.0.14",
            "198.18.0.15",
            "198.18.0.16",
            "198.18.0.17",
            "198.18.0.18",
            "198.18.0.19",
            "198.18.0.20",
            "198.18.0.21",
            "198.18.0.22",
            "198.18.0.23",
            "198.18.0.24",
            "198.18.0.25",
            "198.18.0.26",
            "198.18.0.27",
            "198.18.0.28",
            "198.18.0.29",
            "198.18.0.30",
            "198.18.0.31",
            "198.18.0.32",
            "198.18.0.33",
            "198.18.0.34",
            "198.18.0.35",
            "198.18.0.36",
            "198.18.0.37",
            "198.18.0.38",
            "198.18.0.39",
            "198.18.0.40",
            "198.18.0.41",
            "198.18.0.42",
            "198.18.0.43",
            "198.18.0.44",
            "198.18.0.45",
            "198.18.0.46",
            "198.18.0.47",
            "198.18.0.48",
            "198.18.0.49",
            "198.18.0.50",
            "198.18.0.51",
            "198.18.0.52",
            "198.18.0.53",
            "198.18.0.54",
            "198.18.0.55",
            "198.18.0.56",
            "198.18.0.57",
            "198.18.0.58",
            "198.18.0.59",
            "198.18.0.60",
            "198.18.0.61",
            "198.18.0.62",
            "198.18.0.63",
            "198.18.0.64",
            "198.18.0.65",
            "198.18.0.66",
            "198.18.0.67",
            "198.18.0.68",
            "198.18.0.69",
            "198.18.0.70",
            "198.18.0.71",
            "198.18.0.72",
            "198.18.0.73",
            "198.18.0.74",
            "198.18.0.75",
            "198.18.0.76",
            "198.18.0.77",
            "198.18.0.78",
            "198.18.0.79",
            "198.18.0.80",
            "198.18.0.81",
            "198.18.0.82",
            "198.18.0.83",
            "198.18.0.84",
            "198.18.0.85",
            "198.18.0.86",
            "198.18.0.87",
            "198.18.0.88",
            "198.18.0.89",
            "198.18.0.90",
            "198.18.0.91",
            "198.18.0.92",
            "198.18.0.93",
            "198.18.0.94",
            "198.18.0.95",
            "198.18.0.96",
            "198.18.0.97",
            "198.18.0.98",
            "198.18.0.99",
            "198.18.0.100"
        )

        for (address in addresses) {
            try {
                builder.addAddress(address, 32)
            } catch (e: IllegalArgumentException) {
                println("Error adding IP address $address: ${e.message}")
            }
        }
    }

    /**
     * Builds the tunnel configuration and returns establish's descriptor, or null on failure.
     */
    private fun setupVpnConfig(configData: NsConfigData): ParcelFileDescriptor? {
        var pfd: ParcelFileDescriptor? = null
        val builder = Builder()
        builder.setSession("nsproxy")
        builder.addAddress("172.30.1.1", 24)
        builder.setMtu(1500)
        builder.addAddress("6.6.6.6",  32)
        addAddressesToVpnBuilder(builder)
        builder.addDnsServer("114.114.114.114")
        builder.addDnsServer("223.5.5.5")
        // This /32 is the only route added here.
        builder.addRoute("255.255.255.255", 32)


        // These two calls run outside the try below; an exception from them propagates to
        // onStartCommand's catch, which logs it and skips the native thread.
        builder.addAllowedApplication("com.android.systemui")
        builder.addAllowedApplication(this.packageName)
        try {
            // A set, so a host listed in both the TCP and UDP lists is added once.
            val routeAddresses = mutableSetOf<String>("")
            configData.game_server_addr.tcp_addr?.forEach {
                try {
                    // Only the text before the first colon is kept, so "host:7000" gives "host".
                    val addr = it.split(":").first()
                    if (!addr.isNullOrEmpty()) {
                        routeAddresses.add(addr)
                        Log.d("testtun", "builder.addAddress tcp : $addr")
                    }
                }catch (ee: Exception){

                }
            }
            configData.game_server_addr.udp_addr?.forEach {
                try {
                    val addr = it.split(":").first()
                    if (!addr.isNullOrEmpty()) {
                        routeAddresses.add(addr)
                        Log.d("testtun", "builder.addAddress udp : $addr")
                    }
                }catch (ee: Exception){

                }
            }
            routeAddresses.forEach {
                try {
                    // Game server hosts become /32 interface addresses, not routes; a value the
                    // builder rejects is skipped silently.
                    builder.addAddress(it, 32)
                }catch (e: Exception){

                }
            }
            // establish returns null when the app has not been prepared or its VPN permission was
            // revoked.
            pfd = builder.establish()
        } catch (e: Exception) {
            Log.d("testtun", "add route error: ${e.message}")
        }

        return pfd
    }

    /**
     * Alternative foreground setup using id 131111 and a silent, minimum-priority channel.
     */
    fun setForegroundService(service: Service, desc: String) {
        startMyOwnForeground(131111, service,desc)
    }

    private fun startMyOwnForeground(notifyId: Int, service: Service, desc: String) {
        // The channel id and name come from the service's class, for example "NsVpnService_id" and
        // "NsVpnService".
        val NOTIFICATION_CHANNEL_ID = "${service.javaClass.simpleName}_id"
        val channelName = service.javaClass.simpleName
        val chan = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        // Removing the sound, together with IMPORTANCE_NONE and PRIORITY_MIN, keeps the ongoing
        // notification as unobtrusive as the platform allows.
        chan.setSound(null, null)

        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)

        val notificationBuilder = NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
        val notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(desc)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        service.startForeground(notifyId, notification)
    }


}
