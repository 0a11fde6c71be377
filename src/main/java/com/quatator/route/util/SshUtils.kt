/*
 * Runs one shell command on a remote host over SSH with JSch on the IO dispatcher. Output goes
 * line by line to a callback and is also collected for the result. The session is opened first,
 * then an exec channel whose stdout and stderr are polled without blocking until the channel
 * closes or the timeout passes, and the session is disconnected at the end. getLastPathComponent
 * is a small helper that takes the last path segment of a URL.
 */
package com.quatator.route.util

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The last path segment of a URL, without query or fragment,
 * e.g. "https://host/plugin/install.sh?v=2" gives "install.sh".
 */
fun getLastPathComponent(url: String): String =
    url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')

/**
 * 通过 SSH（用户名密码登录）在 [host] 上执行 [command]。
 * 输出（stdout 与 stderr）按行交给 [onOutput]，命令结束后以 [SshResult.Success] 返回全部输出行；
 * 连接、登录失败或 [commandTimeout] 毫秒内命令未结束时返回 [SshResult.Error]。
 */
suspend fun executeRemoteCommandViaSsh(
    host: String,
    port: Int,
    user: String,
    password: String,
    command: String,
    connectTimeout: Int,
    commandTimeout: Int,
    onOutput: (String) -> Unit
): SshResult = withContext(Dispatchers.IO) {
    val output = mutableListOf<String>()
    val session = try {
        JSch().getSession(user, host, port).apply {
            setPassword(password)
            // 路由器的主机密钥事先无从得知
            setConfig("StrictHostKeyChecking", "no")
            connect(connectTimeout)
        }
    } catch (e: Exception) {
        // Returns before the try below, so its finally does not run for this failure.
        return@withContext SshResult.Error("SSH 连接失败: ${e.message}", e)
    }
    try {
        val channel = session.openChannel("exec") as ChannelExec
        channel.setCommand(command)
        val stdout = channel.inputStream
        val stderr = channel.errStream
        channel.connect(connectTimeout)
        // 每个流各自攒到换行再交出一行；'\n' 不会出现在 UTF-8 多字节字符中间
        val pending = listOf(stdout to java.io.ByteArrayOutputStream(), stderr to java.io.ByteArrayOutputStream())
        val buf = ByteArray(4096)
        fun emit(line: java.io.ByteArrayOutputStream) {
            val text = line.toString("UTF-8").trimEnd('\r')
            line.reset()
            output.add(text)
            onOutput(text)
        }
        // The command timeout counts from the moment the channel has connected.
        val deadline = System.currentTimeMillis() + commandTimeout
        while (true) {
            var read = false
            for ((stream, line) in pending) {
                // Reads only what is available, so a quiet stream never blocks the loop and the
                // deadline is still checked.
                while (stream.available() > 0) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    read = true
                    for (i in 0 until n) {
                        // Lines are split on the newline byte; for "ok\r\n", emit yields "ok"
                        // because trimEnd removes the '\r'.
                        if (buf[i] == '\n'.code.toByte()) emit(line) else line.write(buf[i].toInt())
                    }
                }
            }
            // The loop ends only after the channel has closed and both streams are drained, so
            // late output is not dropped.
            if (channel.isClosed && stdout.available() == 0 && stderr.available() == 0) break
            if (System.currentTimeMillis() > deadline) {
                channel.disconnect()
                return@withContext SshResult.Error("SSH 命令执行超时", null)
            }
            // Sleeps 100 ms only on a pass that read nothing.
            if (!read) delay(100)
        }
        // Final lines that have no trailing newline are still emitted.
        pending.forEach { (_, line) -> if (line.size() > 0) emit(line) }
        channel.disconnect()
        // A non-zero exit status is only logged; the result is still Success.
        logD("ssh exit status : ${channel.exitStatus}")
        SshResult.Success(output)
    } catch (e: Exception) {
        SshResult.Error("SSH 命令执行失败: ${e.message}", e)
    } finally {
        session.disconnect()
    }
}
