package com.quatator.route.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.blankj.utilcode.util.NetworkUtils
import com.quatator.route.App
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.Enumeration
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class NetWorkUtils {
    companion object{

        /**
         * 判断网络是否可用
         */
        fun isNetworkAvailable(context: Context): Boolean {

            val connectivity =
                context.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val netWorkInfo = connectivity.activeNetworkInfo
            // A null activeNetworkInfo means there is no active network, so it is treated the same
            // as one that reports itself unavailable.
            if (netWorkInfo == null || !netWorkInfo.isAvailable) {
                return false
            }
            return true
        }

        fun getNetwork(context: Context): NetworkInfo? {

            val connectivity =
                context.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            return connectivity.activeNetworkInfo
        }

        /**
         * 方法描述：ping某服务器IP 判断是否wifi下是否有网络
         * @param host
         */
        fun ping(host: String): PingResult {
            // An empty host skips the process entirely and returns the same "999 ms" failure
            // result that an exception produces.
            if (host.isEmpty()) {
                return PingResult(false, "999 ms", "")
            } else {
                try {
                    val cmd = "ping -c 1 -w 2 $host"; // SocketTimeOut 2s  CountLimit 1次
                    val process: Process = Runtime.getRuntime().exec(cmd)
                    // The output is read only after the process ends. With -c 1 and -w 2, that is
                    // at most about two seconds.
                    process.waitFor()
                    val data = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
                    process.destroy()
                    // On a nonzero exit, the raw ping output goes into the ttl slot of PingResult,
                    // so callers can see why the ping failed.
                    return if (process.exitValue() == 0) {
                        PingResult(true, getPingTime(data), getPingTTL(data))
                    } else {
                        PingResult(false, "999 ms", data)
                    }
                } catch (e: Exception) {
                    return PingResult(false, "999 ms", "")
                }
            }
        }

        /**
         * Measures a UDP round trip. It sends the one-byte payload "1" to port 8000 and returns
         * the milliseconds until any datagram arrives, or "999 ms" if none comes within the
         * one-second timeout or sending fails.
         */
        fun pingUdp(ip: String) : String{
            logD("测速 ip: $ip")
            var socket = DatagramSocket()
            socket.setSoTimeout(1000) //设置超时时间 1 秒
            var data = "1"
            var buf = data.toByteArray()

            try {
                var dp = DatagramPacket(buf, buf.size, InetAddress.getByName(ip), 8000)
                val currentTimeMillis = System.currentTimeMillis()
                socket.send(dp) //发送方法
                dp.length = dp.data.size;
                // A fresh 1024-byte buffer receives the reply, so a reply longer than the request
                // is not cut to one byte.
                dp = DatagramPacket(ByteArray(1024), 1024)

                socket.receive(dp) //接收方法，等待接收
                // The elapsed time covers send plus wait. For example, a reply 35 ms after sending
                // gives "35 ms".
                val l = System.currentTimeMillis() - currentTimeMillis
                socket.close()

                return "${l} ms"
            } catch (e: Exception) {
                logD("catch error :" + e.message)
                logD("ip : $ip" + "  ping timeout")
                socket.close()
                return "999 ms"
            }
        }

        /**
         * ping 一次 (ttl 为 1)，返回耗时毫秒数，出错返回 -1
         *
         * @param host
         */
        fun pingTtl1(host: String) : Long{
            if (host.isEmpty()) {
                return -1
            } else {
                var currentTimeMillis : Long = 0
                var currentTimeMillis1 : Long = 0
                try {
                    logD("host : " + host)
                    // Timing starts before exec, so the result also includes process start-up and
                    // teardown, not just network time.
                    currentTimeMillis = System.currentTimeMillis()
                    // Adding -t 1 sets the packet TTL to 1, so the probe goes no further than the
                    // first hop.
                    val cmd = "ping -c 1 -w 2 -t 1 $host"; // SocketTimeOut 2s  CountLimit 1次
                    val process: Process = Runtime.getRuntime().exec(cmd)
                    process.waitFor()
                    val pingTxt = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
                    process.destroy()
                    logD("pingTxt : " + pingTxt)
                    currentTimeMillis1 = System.currentTimeMillis()

                } catch (e: Exception) {
                    return -1
                }
                // The elapsed time is returned whatever the exit status, and the ping output is
                // only logged. This means -1 reports exceptions only, not unreachable hosts.
                return currentTimeMillis1 - currentTimeMillis
            }
        }

        private fun getPingTime(result: String): String {
            // In this regex "." does not cross a newline, so the match stops at the end of the
            // reply line. For "64 bytes from x: icmp_seq=1 ttl=64 time=12.3 ms", the result is
            // "12.3 ms".
            val pattern: Pattern = Pattern.compile("time=.*")
            val m: Matcher = pattern.matcher(result)
            if (m.find()) {
                val group: String = m.group()
                return group.replace("time=", "")
            }
            return "999 ms"
        }

        private fun getPingTTL(result: String): String {
            // Only digits follow "ttl=", so "ttl=64 time=…" yields "64". If the output has no ttl
            // field, the result is "".
            val pattern: Pattern = Pattern.compile("ttl=\\d*")
            val m: Matcher = pattern.matcher(result)
            if (m.find()) {
                val group: String = m.group()
                return group.replace("ttl=", "")
            }
            return ""
        }

        fun getDhcpInfo() : DhcpInfo{
            val wifiManager =
                App.CONTEXT.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            return wifiManager.dhcpInfo
        }

        fun getLocalDNS( name: String = "dns1") : String {

            var dns = ""
            var inputStreamReader: BufferedReader? = null
            var process: Process? = null
            var line: String? = ""
            try {
                // Reads a system property through getprop, keyed by the name argument: "dns1" by
                // default, or for example "dns2".
                val str = "getprop dhcp.eth0.$name"
                process = Runtime.getRuntime().exec(str)
                inputStreamReader = BufferedReader(InputStreamReader(process.inputStream))
                // Only the first output line is used. An empty line or an IOException leaves dns
                // as "".
                line = inputStreamReader.readLine()
                if (!line.isNullOrEmpty()) {
                    dns = line
                }
            } catch (e: IOException) {
                logD("dns error : " + e.message)
            } finally {
                try {
                    inputStreamReader?.close()
                } catch (e: IOException) {
                }
                process?.destroy()
            }
            return dns
        }

        /**
         * 获取当前连接wifi连接的强度
         */
        fun getCurrentNetworkRssi(mContext: Context): String {
            val wifiManager = mContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectionInfo: WifiInfo = wifiManager.connectionInfo
            // The when branches are tried in order, so a shared boundary goes to the earlier
            // range. For example, -55 gives "信号较强" and -67 gives "信号良好". Values above 0 or below
            // -200 get an empty label.
            var levelString = when (connectionInfo.rssi) {
                in -55..0 -> "信号较强"
                in -67..-55 -> "信号良好"
                in -78..-67 -> "信号较弱"
                in -200..-78 -> "信号较差"
                else -> ""
            }

            // The raw RSSI stays in front of the label, for example "-60 信号良好".
            return "${connectionInfo.rssi} $levelString"
        }


        fun getCurrentNetworkName(mContext: Context): String {
            val connectionInfo: WifiInfo = (mContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
            return connectionInfo.ssid.toString()
        }

        /**
         * address:int地址；
         */
        private fun getDnsStr(address: Int): String {
            // BigInteger.toByteArray gives the minimal big-endian two's-complement bytes of the
            // value. InetAddress.getByAddress then builds the address from those bytes.
            val b: ByteArray = BigInteger.valueOf(address.toLong()).toByteArray()
            val name: InetAddress = InetAddress.getByAddress(b)
            val tmpDns = name.toString()
            // InetAddress.toString has the form "host/address". Removing "/" leaves the address
            // text when there is no host name.
            return tmpDns.replace("/", "")
        }

        /**
         * 获取mask
         */
        fun getIpAddrMask(): String {
            try {
                // 获取所有网络接口
                val interfaces: Enumeration<*> = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement() as NetworkInterface

                    // 只检查已启用的网络接口
                    if (!networkInterface.isUp) {
                        continue
                    }

                    // 获取网络接口的IP地址
                    val addresses: List<InterfaceAddress> = networkInterface.interfaceAddresses
                    for (address in addresses) {
                        if (address.address is Inet4Address) {
                            // 找到IPv4地址，返回其子网掩码
                            if("127.0.0.1" == address.address.hostAddress){
                                continue
                            }

                            return calcMaskByPrefixLength(address.networkPrefixLength.toInt())
                        }
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }

            // 未找到有效的IPv4地址及其子网掩码，返回空字符串
            return ""
        }

        fun calcMaskByPrefixLength(length: Int): String {
            // shl is an infix call and binds more loosely than minus, so this is -1 shl (32 -
            // length). For example, length 24 shifts by 8, which gives 0xFFFFFF00.
            var mask = -0x1 shl 32 - length
            var partsNum = 4
            var bitsOfPart = 8
            val maskParts = IntArray(partsNum)
            for (i in 0 until partsNum) {
                val offset = i * bitsOfPart
                // The arithmetic shift plus the 0xff mask takes one byte at a time, lowest first.
                // Storing from the back of the array puts the highest byte at index 0, so
                // 0xFFFFFF00 becomes [255, 255, 255, 0].
                maskParts[partsNum - 1 - i] = mask shr offset and 0xff
            }
            var startIndex = 0
            var maskStr: String = "" + maskParts[startIndex]
            startIndex++
            while (startIndex < partsNum) {
                maskStr += "." + maskParts[startIndex]
                startIndex++
            }
            return maskStr
        }

        fun getLocalIp() : String {
            return try {
                // Unlike getIpAddrMask, this does not check whether an interface is up. The first
                // non-loopback IPv4 address in enumeration order wins.
                for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                    for (address in networkInterface.inetAddresses) {
                        if (!address.isLoopbackAddress && address is Inet4Address) {
                            return address.hostAddress;
                        }
                    }
                }
                "1.1.1.1"
            } catch (e: java.lang.Exception) {
                "1.1.1.1"
            }
        }

        /**
         * 判断vpn是否开启
         */
        fun isVpnUsed(): Boolean {
            try {
                val niList: Enumeration<NetworkInterface>? = NetworkInterface.getNetworkInterfaces()
                if (niList != null) {
                    for (intf in Collections.list(niList)) {
                        // An interface counts only if it is up and has at least one address. A
                        // tun0 or ppp0 device that is present but idle does not signal a VPN.
                        if (!intf.isUp || intf.interfaceAddresses.size == 0) {
                            continue
                        }
                        if ("tun0" == intf.name || "ppp0" == intf.name) {
                            return true // The VPN is up
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return false
        }
    }
}

/**
 * 检测 设备网络状态(wifi or 蜂窝) 是否有网络
 */
fun getNetString(netStr : (netString : String) -> Unit){

    var netString = ""
    // Each call creates a new MainScope but runs on Dispatchers.IO, so the callback runs on a
    // background thread. A UI caller must switch threads itself.
    MainScope().launch(Dispatchers.IO) {
        try {
            logD("NetworkUtils.isWifiAvailable() : " + NetworkUtils.isWifiAvailable())
            logD("NetworkUtils.isMobileData() : " + NetworkUtils.isMobileData())
            // The two checks are queried again here after logging, so the result reflects the
            // state at this moment. The when takes the first branch that matches, so having both
            // Wi-Fi and mobile data reports the combined label.
            netString = when {
                NetworkUtils.isWifiAvailable() && NetworkUtils.isMobileData() -> {
                    "WiFi + 蜂窝"
                }
                NetworkUtils.isWifiAvailable() -> {
                    "WiFi"
                }
                NetworkUtils.isMobileData() -> {
                    "蜂窝"
                }
                else -> {
                    "没有网络"
                }
            }
            // If any check throws, the exception is only logged and netStr is never called, so
            // callers must not rely on always getting a callback.
            netStr(netString)
        }catch (e : Exception){
            e.printStackTrace()
            logD("error : " + e.message)
        }
    }
}
