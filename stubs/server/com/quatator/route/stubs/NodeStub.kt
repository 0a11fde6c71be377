// Stand-in for the acceleration nodes (game servers) on 127.0.0.1: UDP echo on 8000 (the delay
// probe of ns/AccNs.kt), TCP 2082 (the reachability check) and TCP 9999, the SOCKS5-style control
// connection of nsproxylibrary/NsVpnService.kt: greeting, user/password (credentials the cloud
// stand-in issued through verify/accelerate), CONNECT, then heartbeats 0x2A 0x00. More nodes can
// stand on other loopback addresses (127.0.0.x), answering the probe late or not at all.
package com.quatator.route.stubs

import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

class NodeStub(private val cloud: CloudServer) {

    /** One control connection as the node saw it. */
    class Session(val user: String) {
        @Volatile var authed = false
        @Volatile var connectPort = -1
        @Volatile var heartbeats = 0
        @Volatile var closed = false
    }

    val sessions = CopyOnWriteArrayList<Session>()
    /** Probes answered on the UDP port. */
    @Volatile var echoes = 0
    private val closeables = CopyOnWriteArrayList<AutoCloseable>()
    private var host = InetAddress.getLoopbackAddress()

    /** [echoDelayMs] holds each UDP answer back; null leaves the UDP port closed (probes go unanswered). */
    fun start(udpPort: Int = 8000, checkPort: Int = 2082, controlPort: Int = 9999,
              address: String = host.hostAddress, echoDelayMs: Long? = 0): NodeStub {
        host = InetAddress.getByName(address)
        if (echoDelayMs != null) {
            val udp = Stubs.retryBind { DatagramSocket(InetSocketAddress(host, udpPort)) }
            closeables += udp
            thread("node-udp") {
                val buf = ByteArray(2048)
                while (!udp.isClosed) {
                    val p = DatagramPacket(buf, buf.size)
                    runCatching { udp.receive(p); Thread.sleep(echoDelayMs); udp.send(DatagramPacket(p.data, p.length, p.socketAddress)); echoes++ }
                }
            }
        }
        serve(checkPort) { it.close() }
        serve(controlPort) { control(it) }
        println("[node-stub] UDP $udpPort${if (echoDelayMs == null) " (closed)" else ""}, TCP $checkPort, TCP $controlPort on $address")
        return this
    }

    fun stop() = closeables.forEach { runCatching { it.close() } }

    private fun serve(port: Int, onClient: (Socket) -> Unit) {
        val server = Stubs.retryBind { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(host, port)) } }
        closeables += server
        thread("node-tcp-$port") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: continue
                closeables += s
                thread("node-client-$port") { runCatching { onClient(s) }; runCatching { s.close() } }
            }
        }
    }

    private fun control(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        fun send(vararg b: Int) { out.write(ByteArray(b.size) { b[it].toByte() }); out.flush() }
        // greeting: VER NMETHODS METHODS; only user/password (2) is offered back
        if (input.readUnsignedByte() != 5) return
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        if (2 !in methods.map { it.toInt() }) return send(5, 0xFF)
        send(5, 2)
        // RFC 1929: VER ULEN UNAME PLEN PASSWD
        if (input.readUnsignedByte() != 1) return
        val user = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        val pass = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        val session = Session(user).also { sessions += it }
        try {
            if (!cloud.socksAccepts(user, pass)) return send(1, 1)
            session.authed = true
            send(1, 0)
            // CONNECT: VER CMD RSV ATYP ADDR PORT
            val head = ByteArray(4).also { input.readFully(it) }
            val addrLen = when (head[3].toInt()) { 1 -> 4; 4 -> 16; 3 -> input.readUnsignedByte(); else -> return send(5, 8, 0, 1, 0, 0, 0, 0, 0, 0) }
            input.readFully(ByteArray(addrLen))
            session.connectPort = input.readUnsignedShort()
            if (head[1].toInt() != 1) return send(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)
            send(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)
            // heartbeats until the client hangs up
            while (true) {
                val a = input.read()
                if (a < 0) break
                val b = input.readUnsignedByte()
                if (a == 0x2A && b == 0) { session.heartbeats++; send(0x2A, 0) }
            }
        } finally {
            session.closed = true
        }
    }

    private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }
}
