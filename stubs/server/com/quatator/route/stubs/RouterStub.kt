// Stand-in for the router the phone is connected to (the gateway, 127.0.0.1 here): HTTP :5566/device
// answering its mac/sn/version/model once the plug-in is installed (a jin router has it from the
// factory) and :5566/verify checking its admin password, its web admin page on :80 (which names the model), and an SSH server (Apache MINA sshd) that accepts the router's admin user/password and
// runs the plug-in install command of SshPluginExecutor.kt: cd, wget (fetched from the cloud
// stand-in), chmod, then the installer, which prints "安装完成" only on the model it was made for.
// Telnet on :23 (login and password prompts, then a "# " shell) runs the same command lines.
// The router's identity is its entry in stubs/data/seed.json, shared with the cloud stand-in.
package com.quatator.route.stubs

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.command.AbstractCommandSupport
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

class RouterStub(private val cloud: CloudServer, val mac: String) {

    private lateinit var http: HttpServer
    private lateinit var web: HttpServer
    private lateinit var ssh: SshServer
    private lateinit var telnet: ServerSocket
    /** Every command line run over SSH or telnet, as received. */
    val commands = CopyOnWriteArrayList<String>()
    val sshPort: Int get() = ssh.port

    private val router: JsonObject get() = cloud.router(mac) ?: error("no router $mac in the seed")

    fun start(httpPort: Int = 5566, sshPort: Int = 22, webPort: Int = 80, telnetPort: Int = 23): RouterStub {
        http = Stubs.retryBind { HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0) }
        http.createContext("/device") { ex ->
            val r = router
            val body = if (r.get("plugin").asBoolean) {
                """{"code":0,"msg":"ok","data":{"mac":"${r.get("mac").asString.lowercase().replace('-', ':')}","sn":"${r.get("sn").asString}",""" +
                    """"version":"${r.get("version").asString}","model":"${r.get("model").asString}"}}"""
            } else null
            val bytes = (body ?: """{"code":404,"msg":"not found"}""").toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // The admin password check of MainViewModel.verifyJinBPassword: the router's web admin password.
        http.createContext("/verify") { ex ->
            val password = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("password=") }
                ?.substringAfter('=')?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            val bytes = """{"code":0,"msg":"ok","data":{"pass":${password == router.get("webpw").asString}}}""".toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        web = Stubs.retryBind { HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 0) }
        web.createContext("/") { ex ->
            val model = router.get("model").asString
            val bytes = "<html><head><title>$model</title></head><body><h1>$model 管理页面</h1><form>密码 <input type=\"password\"></form></body></html>".toByteArray()
            ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        web.start()
        ssh = SshServer.setUpDefaultServer()
        ssh.host = "127.0.0.1"
        ssh.port = sshPort
        ssh.keyPairProvider = SimpleGeneratorHostKeyProvider()
        ssh.setPasswordAuthenticator { user, password, _ -> adminLogin(user, password) }
        ssh.commandFactory = CommandFactory { _, command -> SshCommand(command) }
        Stubs.retryBind { ssh.start() }
        telnet = Stubs.retryBind { ServerSocket(telnetPort, 50, InetAddress.getLoopbackAddress()) }
        thread(isDaemon = true, name = "router-telnet") {
            while (true) {
                val socket = runCatching { telnet.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { telnetSession(socket) }
            }
        }
        // online on the cloud = its plug-in running (a partner router has none until installed)
        cloud.setOnline(mac, router.get("plugin").asBoolean)
        println("[router-stub] ${router.get("model").asString} $mac: HTTP 127.0.0.1:$httpPort/device, web :$webPort, SSH :${ssh.port}, telnet :$telnetPort")
        return this
    }

    fun stop() {
        cloud.setOnline(mac, false)
        runCatching { ssh.stop(true) }
        telnet.close()
        http.stop(0)
        web.stop(0)
    }

    private fun adminLogin(user: String?, password: String?): Boolean {
        val admin = router.getAsJsonObject("admin")
        return user == admin.get("user").asString && password == admin.get("password").asString
    }

    private inner class SshCommand(command: String) : AbstractCommandSupport(command, null) {
        override fun run() = onExit(Shell().run(command, PrintStream(outputStream, true, "UTF-8"), PrintStream(errorStream, true, "UTF-8")))
    }

    /** A telnet login (no echo, no options) then a "# " shell, until "exit" or the line ends. */
    private fun telnetSession(socket: Socket) = socket.use {
        val input = socket.getInputStream().bufferedReader(Charsets.UTF_8)
        val out = PrintStream(socket.getOutputStream(), true, "UTF-8")
        out.print("${router.get("model").asString} login: ")
        val user = input.readLine()
        out.print("Password: ")
        if (!adminLogin(user, input.readLine())) return@use out.print("\r\nLogin incorrect\r\n")
        val shell = Shell()
        while (!shell.exited) {
            out.print("\r\n# ")
            shell.run(input.readLine() ?: break, out, out)
        }
    }

    /** A few shell built-ins, enough for the install command line. */
    private inner class Shell {
        private val files = HashMap<String, String>()
        private val executable = HashSet<String>()
        private var cwd = "/root"
        var exited = false

        /** Runs a command line: && runs the next command only after a success, ; after either. */
        fun run(command: String, out: PrintStream, err: PrintStream): Int {
            commands += command
            var status = 0
            var skip = false
            for (argv in split(command)) {
                if (argv == listOf(";")) skip = false
                else if (!skip && !exited) {
                    status = runCatching { exec(argv, out, err) }.getOrElse { err.println("sh: ${it.message}"); 1 }
                    skip = status != 0
                }
            }
            return status
        }

        private fun path(p: String) = if (p.startsWith("/")) p else "$cwd/${p.removePrefix("./")}"

        private fun exec(argv: List<String>, out: PrintStream, err: PrintStream): Int {
            val args = argv.drop(1)
            // Unlike sh, cd takes its argument as the new directory without resolving it against
            // the current one, and falls back to /root when given none; chmod ignores its mode
            // argument, marks every named file executable, and fails if any of them was not
            // fetched first.
            return when (val name = argv.firstOrNull() ?: return 0) {
                "cd" -> { cwd = args.firstOrNull() ?: "/root"; 0 }
                "echo" -> { out.println(args.joinToString(" ")); 0 }
                "exit" -> { exited = true; 0 }
                "wget" -> {
                    // Unlike wget, any option before the URL, such as -O, is ignored, and the
                    // download always lands under the URL's last path segment in the current
                    // directory, replacing an earlier file of that name.
                    val url = args.last { it != "--" }
                    val conn = stubUrl(url).openConnection() as HttpURLConnection
                    err.println("Connecting to ${URI(url).host}")
                    if (conn.responseCode != 200) {
                        err.println("wget: server returned error: HTTP/1.1 ${conn.responseCode}"); return 1
                    }
                    files[path(url.substringAfterLast('/'))] = conn.inputStream.readBytes().toString(Charsets.UTF_8)
                    err.println("'${url.substringAfterLast('/')}' saved")
                    0
                }
                "chmod" -> args.drop(1).firstOrNull { path(it) !in files }?.let { err.println("chmod: $it: No such file or directory"); 1 }
                    ?: run { executable += args.drop(1).map { path(it) }; 0 }
                else -> {
                    val file = path(name)
                    when {
                        // Unlike sh, a name without a slash is never looked up on a PATH, so only
                        // the built-ins above and fetched files named by a path can run.
                        !name.contains('/') || file !in files -> { err.println("sh: $name: not found"); 127 }
                        file !in executable -> { err.println("sh: $name: Permission denied"); 126 }
                        else -> install(files[file]!!, args.firstOrNull() ?: "", out)
                    }
                }
            }
        }

        /** The installer of CloudServer.installScript: ROUTE_NAME must be this router's, and $1 must name it. */
        private fun install(script: String, arg: String, out: PrintStream): Int {
            fun value(key: String) = Regex("$key=\"([^\"]*)\"").find(script)?.groupValues?.get(1)
            val routeName = value("ROUTE_NAME") ?: return 2
            if (arg != routeName || routeName != router.get("route_name").asString) {
                out.println("当前路由器型号不支持"); return 1
            }
            out.println("正在安装插件 $routeName ${value("PLUGIN_VERSION")}")
            router.addProperty("plugin", true)
            cloud.setOnline(mac, true)
            value("PLUGIN_VERSION")?.let { router.addProperty("version", it) }
            out.println("安装完成")
            return 0
        }
    }

    companion object {
        /** Splits a command line into commands (at unquoted && and ;, the latter kept as a ";" command) and words, with sh quoting rules. */
        fun split(line: String): List<List<String>> {
            val commands = mutableListOf<List<String>>()
            var words = mutableListOf<String>()
            val word = StringBuilder()
            var inWord = false
            var i = 0
            fun endWord() { if (inWord) words.add(word.toString()); word.clear(); inWord = false }
            while (i < line.length) {
                val c = line[i]
                when {
                    c == '\'' -> { val j = line.indexOf('\'', i + 1); word.append(line, i + 1, j); inWord = true; i = j }
                    c == '"' -> {
                        i++
                        while (line[i] != '"') { if (line[i] == '\\') i++; word.append(line[i]); i++ }
                        inWord = true
                    }
                    c == '\\' -> { i++; word.append(line[i]); inWord = true }
                    // Only && and ; separate commands; unlike sh, ||, pipes, redirections and a
                    // lone & are not recognised, and a lone & stays part of the word.
                    c == '&' && line.getOrNull(i + 1) == '&' -> { endWord(); commands += words; words = mutableListOf(); i++ }
                    c == ';' -> { endWord(); commands += words; commands += listOf(";"); words = mutableListOf() }
                    c.isWhitespace() -> endWord()
                    else -> { word.append(c); inWord = true }
                }
                i++
            }
            endWord()
            commands += words
            return commands
        }

        /** The router reaches the app's hosts the way the app does: through the cloud stand-in. */
        fun stubUrl(url: String): java.net.URL {
            val u = URI(url)
            val stub = System.getProperty("route.stub.host")
            return if (stub.isNullOrEmpty() || !u.host.endsWith(".example")) u.toURL()
            else URI("http://$stub${u.rawPath}${u.rawQuery?.let { "?$it" } ?: ""}").toURL()
        }
    }
}
