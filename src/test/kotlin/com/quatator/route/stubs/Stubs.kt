// Test-side helper that starts every stand-in under stubs/ on 127.0.0.1 (cloud API, router, nodes)
// and points the app at the cloud one: system property route.stub.host=127.0.0.1:PORT, read by
// base/BaseRetrofitClient.kt and util/DownloadUtil.kt. Tests call Stubs.start() / Stubs.stop();
// main() runs them until killed.
package com.quatator.route.stubs

import java.io.IOException
import java.net.BindException

/**
 * Starts the cloud server first and publishes its host in the system property the app reads, then
 * starts the node and router servers, which are built on the cloud, and keeps all three in
 * running. start and stop are synchronized and share running, the host property and a stopper
 * Runnable kept in the system properties, so any start first shuts down whatever an earlier start
 * left up. A failed start stops what it had already started and clears the host property before
 * rethrowing. retryBind loops a bind on address-in-use errors until a deadline.
 */
object Stubs {
    const val PROPERTY = "route.stub.host"
    /** A Runnable that stops the running stand-ins, whichever class loader (Robolectric sandbox) started them. */
    private const val STOPPER = "route.stubs.stop"
    const val JIN_ROUTER = "A4-5E-60-11-22-01"

    class Running(val cloud: CloudServer, val router: RouterStub, val nodes: NodeStub) {
        val apiHost get() = "127.0.0.1:${cloud.port}"
    }

    /**
     * Written only inside the synchronized start and stop; volatile so readers outside the lock
     * see the latest value.
     */
    @Volatile
    var running: Running? = null
        private set

    /** Starts fresh stand-ins (state from the seed), the router being the seed's router [routerMac]. */
    @Synchronized
    fun start(routerMac: String = JIN_ROUTER): Running {
        (System.getProperties()[STOPPER] as? Runnable)?.run()
        // Goes first because the property needs its port and the other servers take it as an
        // argument.
        val cloud = CloudServer().start()
        // Declared outside the try so the catch can stop the nodes when the router fails to start.
        var nodes: NodeStub? = null
        try {
            System.setProperty(PROPERTY, "127.0.0.1:${cloud.port}")
            nodes = NodeStub(cloud).start()
            val router = RouterStub(cloud, routerMac).start()
            return Running(cloud, router, nodes).also {
                running = it
                // Registered only after everything started, so the next start can tear this whole
                // set down.
                System.getProperties()[STOPPER] = Runnable { stop() }
            }
        } catch (e: Throwable) {
            nodes?.stop()
            cloud.stop()
            System.clearProperty(PROPERTY)
            throw e
        }
    }

    @Synchronized
    fun stop() {
        // Does nothing when nothing runs, so a second stop or a stop after a failed start is
        // harmless.
        val r = running ?: return
        running = null
        System.getProperties().remove(STOPPER)
        System.clearProperty(PROPERTY)
        // Stops in reverse start order, so the cloud the others were built on goes last.
        r.router.stop()
        r.nodes.stop()
        r.cloud.stop()
    }

    /** The node and router ports are fixed by the app: wait for another run to let go of them. */
    fun <T> retryBind(timeoutMs: Long = 30_000, bind: () -> T): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            try {
                return bind()
            } catch (e: IOException) {
                // Retries only a BindException or an IOException whose message contains "in use",
                // every 250 ms, so the default 30 s allows about 120 tries; any other error, or
                // one after the deadline, is rethrown.
                if ((e !is BindException && e.message?.contains("in use") != true) || System.currentTimeMillis() > end) throw e
                Thread.sleep(250)
            }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val r = start(args.firstOrNull() ?: JIN_ROUTER)
        println("stand-ins up: -D$PROPERTY=${r.apiHost}")
        // A thread joining itself blocks forever.
        Thread.currentThread().join()
    }
}
