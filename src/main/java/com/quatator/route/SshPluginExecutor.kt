/*
 * Installs a router plugin by running one shell command through a runner, then writes the outcome
 * to the view model's status, output log and download flag. The no-argument execute runs the
 * command over SSH on port 22. The other overload takes any runner and a label for messages. Each
 * run invokes exactly one of onSuccess or onFailed.
 */
package com.quatator.route

import com.quatator.route.util.SshResult
import com.quatator.route.util.executeRemoteCommandViaSsh
import com.quatator.route.util.getLastPathComponent
import com.quatator.route.util.logD
import com.quatator.route.util.toast

class SshPluginExecutor(
    private val scriptUrl: String,
    private val routerName: String,
    private val gateway: String,
    private val account: String,
    private val pwd: String,
    private val model: MainViewModel,
    private val onSuccess: () -> Unit,
    private val onFailed: () -> Unit,
) {
    public suspend fun execute() = execute { command ->
        executeRemoteCommandViaSsh(gateway, 22, account, pwd, command, 8000, 20000) { output ->
            logD(output)
        }
    }

    /** Runs the install command through [run] (SSH above, or the router's telnet: [way] names it) and reports its output. */
    suspend fun execute(way: String = "SSH", run: suspend (command: String) -> SshResult) {
        // This name is used to run the file that wget saves in /tmp.
        val scriptName = getLastPathComponent(scriptUrl)
        // Each interpolated value is single-quoted, so spaces and shell metacharacters stay
        // literal. The && chain stops at the first step that fails.
        val command =
            "cd /tmp && wget -- ${shellQuote(scriptUrl)} && chmod a+x ./${shellQuote(scriptName)} && ./${
                shellQuote(
                    scriptName
                )
            } ${shellQuote(routerName)}"

        val result = run(command)

        when (result) {

            is SshResult.Success -> {
                logD("$way 命令成功执行!")
                model._sshOperationStatus.value = "$way 命令成功执行!"
                model._sshOutputLog.value = result.output

                // Success needs an output line containing one of the two install markers. A clean
                // exit without a marker falls through to the final else and counts as a failure.
                if (result.output.any { it.contains("安装完成") || it.contains("安装成功") }) {
                    logD("插件安装成功 请重新连接路由器")
                    model._sshOperationStatus.value = "插件安装成功! 请重新连接路由器。"
                    model.pluginDownloadSuccess.value = true
                    onSuccess.invoke()
                } else if (result.output.any { it.contains("当前路由器型号不支持") }) {
                    toast("当前路由器型号不支持")
                    onFailed.invoke()
                    model._sshOperationStatus.value = "当前路由器型号不支持"
                } else {
                    logD("命令执行成功，但未找到特定成功标识。")
                    onFailed.invoke()
                    model._sshOperationStatus.value = "命令执行成功，但未找到特定成功标识。"
                }
            }

            is SshResult.Error -> {
                onFailed.invoke()
                logD("$way 命令执行失败: ${result.message}")
                model._sshOperationStatus.value = "$way 命令执行失败: ${result.message}"
                result.exception?.printStackTrace()
            }
        }

        // Runs after either result branch, so the downloading flag is cleared whether or not the
        // install worked.
        model._isDownloadingPlugin.value = false // 插件下载结束，重置状态
    }

    /**
     * Closes the quote, adds an escaped quote, then reopens it, so it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"
}
