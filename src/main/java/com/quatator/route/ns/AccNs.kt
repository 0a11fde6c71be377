/*
 * Picks a relay node for a game server and requests SOCKS5 details for it. getNodes gets node
 * groups from UserRepository. groupAndSelectNodes buckets each group by the first three IP octets
 * and picks a random representative per bucket. getRepresentativeNodeDelay times UDP round trips
 * to port 8000 for each representative, then chooseFastestNode walks the delays from lowest upward
 * and takes the first IP that accepts a TCP connection on port 2082; a subnet with several nodes
 * is then probed and chosen again node by node. The file-level delay map is the only state the
 * probes and the chooser share, and getSocks5Info signs a request and tries three endpoints in
 * turn.
 */
package com.quatator.route.ns

import com.quatator.route.UserRepository
import com.quatator.route.mode.GameData
import com.quatator.route.mode.NodeData
import com.quatator.route.mode.Socks5ReqData
import com.quatator.route.util.checkResultCS
import com.quatator.route.util.logD
import com.quatator.route.util.md5
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.Collections
import java.util.Locale

/**
 * Shared by getRepresentativeNodeDelay, getSubnetNodeDelay and chooseFastestNode, keyed by node IP.
 * Each probe round clears it, so it holds only the latest round's delays.
 */
private val nodeDelayMap = Collections.synchronizedMap(mutableMapOf<String, Long>())

/**
 * Returns null when the repository result is null, when checkResultCS takes the error branch, when
 * anything throws, or when the chosen subnet is empty; otherwise returns one node of the fastest
 * reachable subnet.
 */
suspend fun getNodes(serverId: Int, gameId: Int): NodeData.NodeNew.Node?{
    var data:NodeData.NodeNew.Node?=null
    try {
        UserRepository().getNodes(serverId, gameId)?.checkResultCS(
            error = { },
            success = { d ->
                d?.let {
                    val tempList = arrayListOf<SubnetSelectionInfo>()
                    val groups = groupAndSelectNodes(it)
                    // 组 one、two 都为空时才使用组 three
                    if (groups["one"]?.isEmpty() == true && groups["two"]?.isEmpty() == true) {
                        groups["three"]?.let { three ->
                            tempList.addAll(three)
                        }
                    } else {
                        // Groups one and two are merged into one candidate list, so a group-two
                        // subnet can win over a group-one subnet on delay alone.
                        groups["one"]?.let { one -> tempList.addAll(one) }
                        groups["two"]?.let { two -> tempList.addAll(two) }
                    }

                    logD("tempList : $tempList")
                    // Leaves one delay per representative IP in nodeDelayMap; a representative's
                    // subnet comes from its own IP, so two subnets never share a representative
                    // IP.
                    getRepresentativeNodeDelay(tempList)

                    // chooseFastestNode reads the delays just measured, so getRepresentativeNodeDelay
                    // must finish before this line.
                    val subnetNodes = tempList.firstOrNull { it.representativeNode.node_ip == chooseFastestNode() }?.subnetNodes

                    // A single-node subnet is returned without another probe, while a larger one
                    // is probed again node by node, which replaces the representative delays in
                    // nodeDelayMap.
                    if (subnetNodes?.size == 1) {
                        data = subnetNodes.first()
                    } else if (subnetNodes?.size ?: 0 > 1) {
                        getSubnetNodeDelay(subnetNodes)
                        // Matching is by IP, so if a subnet lists two nodes with the same IP, the
                        // first one in the list is returned.
                        data = subnetNodes?.firstOrNull { it.node_ip == chooseFastestNode() }
                    }

                    logD("subnetNodes : $subnetNodes")
                }

            }
        )
    }catch (e:Exception){
    }
    logD("result data : $data")
    return data
}
/**
 * 根据IP地址提取C类子网前缀。
 * @param ipAddress 要解析的IP地址字符串。
 * @return 包含前24位的子网部分（例如 "192.168.1"），如果IP格式无效则返回null。
 */
private fun getSubnet(ipAddress: String?): String? {
    if (ipAddress == null) {
        return null
    }
    // 1. 基本的IP地址格式验证
    if (!ipAddress.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"))) {
        println("Warning: Invalid IP format encountered: $ipAddress")
        return null
    }

    // 2. 提取前24位
    val parts = ipAddress.split('.')
    // 确保IP有效
    if (parts.size >= 3) {
        // 返回IP地址的前三部分
        return parts.take(3).joinToString(".")
    }

    return null
}

private fun groupAndSelectNodes(data: NodeData): Map<String, List<SubnetSelectionInfo>> {

    val nodeNewData = data.node_new

    val result = mutableMapOf<String, List<SubnetSelectionInfo>>()
    val groups = mapOf<String, List<NodeData.NodeNew.Node>?>(
        "one" to nodeNewData.one,
        "two" to nodeNewData.two,
        "three" to nodeNewData.three
    )
    groups.forEach { (groupName, nodes) ->
        if (nodes.isNullOrEmpty()) {
            result[groupName] = emptyList()
            return@forEach
        }
        val subnetCandidateMap = nodes.mapNotNull { node ->
            getSubnet(node.node_ip)?.let { subnet ->
                subnet to node
            }
        }.groupBy(
            keySelector = { it.first }
        ).mapValues { entry ->
            entry.value.map { it.second }
        }
        // 每个子网随机选一个节点作为代表
        val selectedInfoList = subnetCandidateMap.values.mapNotNull { candidates ->
            if (candidates.isEmpty()) {
                null
            } else {
                // The representative is picked at random, so separate calls can probe different
                // nodes of the same subnet and measure different delays.
                val randomNode = candidates.random()
                SubnetSelectionInfo(
                    representativeNode = randomNode,
                    subnetNodes = candidates
                )
            }
        }
        result[groupName] = selectedInfoList
    }
    return result

}

/**
 * node.id and serverId are converted with toInt, so text that isn't a number throws before any
 * request is sent.
 */
suspend fun getSocks5Info(
    node: NodeData.NodeNew.Node,
    selectedAPP: GameData, serverId: String,
    successCallBack: suspend CoroutineScope.(String, String) -> Unit,
    failureCallBack: (String) -> Unit
) {

    val obj = Socks5ReqData(
        nodeId = node.id.toInt(),
        nodeIp = node.node_ip,
        nodeName = node.node_name,
        nodeMachineId = node.MachineId,
        gameId = selectedAPP.game_id,
        gameName = selectedAPP.game_name,
        gameAreaId = serverId.toInt(),
        appType = 5
    )
    // The signature must be set last, because getSign reads every other field of obj by
    // reflection.
    obj.sign = obj.getSign()
    // 接口1失败时依次尝试接口2、接口3
    requestSocks5Info1(obj, successCallBack, onFailed = {
        requestSocks5Info2(obj, successCallBack, onFailed = {
            requestSocks5Info3(obj, successCallBack, onFailed = { error ->
                failureCallBack(error)
            })
        })
    })
}

/**
 * Reads the receiver's own declared fields by reflection, skips empty values and the listed names,
 * and builds "name=value" pairs. It sorts the pairs, joins them with "&", appends the key suffix
 * and returns the MD5 hex in upper case. Example: fields b=2 and a=1 give "a=1&b=2" plus the
 * suffix. A null value prints as "null" and is included.
 */
fun Any.getSign(): String {
    val strArr = arrayListOf<String>()
    val fields = this::class.java.declaredFields
    for (field in fields) {
        try {
            field.isAccessible = true // 允许访问 private 字段
            val fieldName = field.name // 获取属性名称
            val value = field.get(this) // 获取属性值
            if (!value.toString().isEmpty() && fieldName != "publicIp" && fieldName != "nodeName" && fieldName != "gameName" &&
                fieldName != "startTime" && fieldName != "\$stable" && fieldName != "appType" && fieldName != "userType") {
                // 组装 key=value 格式
                strArr.add("$fieldName=${field.get(this)}")
                logD("属性名称：$fieldName" + "  field.get(obj)= ${field.get(this)}")
            }

        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
    // The sort compares whole "name=value" strings, so "id=..." comes before "idx=..." because '='
    // sorts below 'x'.
    strArr.sort()
    var str = strArr.joinToString("&", postfix = "&key=YOUR_SIGN_KEY")
    val md5Str = md5(str).uppercase(Locale.US)
    logD(md5Str)
    return md5Str
}

/**
 * Each request function launches in a fresh MainScope and returns at once, so getSocks5Info
 * finishes before any callback runs. Those callbacks run later on the main dispatcher, and the
 * scope isn't kept, so the launch can't be cancelled from here.
 */
private suspend fun requestSocks5Info1(
    reqData: Socks5ReqData,
    successCallBack: suspend CoroutineScope.(String, String) -> Unit,
    onFailed: (String) -> Unit
) {
    MainScope().launch {
        try {
            UserRepository().getSocks5Info1(reqData)?.checkResultCS(
                error = { msg -> requestSocks5Info1Failed(msg, onFailed) },
                success = { info -> requestSocks5Info1Success(info, successCallBack) }
            )
        } catch (e: Exception) {
            // An exception raised inside this block moves the chain to the next endpoint through
            // onFailed. A null response from the repository calls neither handler.
            onFailed(e.message.toString())
        }
    }
}

private fun requestSocks5Info2(
    reqData: Socks5ReqData,
    successCallBack: suspend CoroutineScope.(String, String) -> Unit,
    onFailed: (String) -> Unit
) {
    MainScope().launch {
        try {
            UserRepository().getSocks5Info2(reqData)?.checkResultCS(
                error = { msg -> requestSocks5Info2Failed(msg, onFailed) },
                success = { info -> requestSocks5Info2Success(info, successCallBack) }
            )
        } catch (e: Exception) {
            onFailed(e.message.toString())
        }
    }
}

private fun requestSocks5Info3(
    reqData: Socks5ReqData,
    successCallBack: suspend CoroutineScope.(String, String) -> Unit,
    onFailed: (String) -> Unit
) {
    MainScope().launch {
        try {
            UserRepository().getSocks5Info3(reqData)?.checkResultCS(
                error = { msg -> requestSocks5Info3Failed(msg, onFailed) },
                success = { info -> requestSocks5Info3Success(info, successCallBack) }
            )
        } catch (e: Exception) {
            onFailed(e.message.toString())
        }
    }
}

/**
 * Starts one IO coroutine per representative and waits for all of them. Total time tracks the
 * slowest node: five sends at 0, 500, 1000, 1500 and 2000 ms, plus up to the 1000 ms receive
 * timeout, is about 3 s.
 */
private suspend fun getRepresentativeNodeDelay(list: List<SubnetSelectionInfo>?) {
    // Clearing first means only this round's IPs can be chosen afterwards.
    nodeDelayMap.clear()
    val deferredList = mutableListOf<Deferred<Unit>>()
    list?.map { it.representativeNode }?.forEach { node ->
        deferredList.add(MainScope().async(Dispatchers.IO) {
            val averageList = Collections.synchronizedList(mutableListOf<Long>())
            val pingDeferredList = mutableListOf<Deferred<Any>>()
            // One socket serves all five pings of this node and is closed only after every ping
            // coroutine has finished.
            val socket = DatagramSocket().apply {
                soTimeout = 1000 // 设置超时为 1000ms
            }
            val strValue = "1"
            val sendData = strValue.toByteArray()
            val sendPacket = DatagramPacket(
                /* buf = */ sendData,
                /* length = */ sendData.size,
                /* address = */ InetAddress.getByName(node.node_ip),
                /* port = */ 8000
            )
            // 每隔 500ms 发送一次，共 5 次
            repeat(5) {
                // Each ping runs in its own coroutine, so a ping blocked in receive doesn't hold
                // back the next send.
                MainScope().async(Dispatchers.IO) {
                    try {
                        val startTime = System.currentTimeMillis()
                        socket.send(sendPacket)
                        val receiveData = ByteArray(1024)
                        socket.receive(DatagramPacket(receiveData, receiveData.size))
                        averageList.add(System.currentTimeMillis() - startTime)
                    } catch (e: Exception) {
                        logD("${node.node_ip} ping error : ${e.message}")
                    }
                }.apply {
                    pingDeferredList.add(this)
                    // This delay runs in the node's coroutine, so it spaces the sends 500 ms apart
                    // without waiting for the replies.
                    kotlinx.coroutines.delay(500)
                }
            }
            pingDeferredList.forEach { it.await() }
            socket.close()
            // Truncated average of the successful round trips in ms. For example, 40, 42 and 45
            // give 42. A node that answered none of the pings ranks last.
            nodeDelayMap[node.node_ip.toString()] =
                if (averageList.isEmpty()) Long.MAX_VALUE else averageList.toList().average().toLong()
        })
    }
    deferredList.forEach { it.await() }
}

/**
 * Same probe as getRepresentativeNodeDelay, but over every node of one subnet.
 */
private suspend fun getSubnetNodeDelay(list: List<NodeData.NodeNew.Node>?) {
    // After this clear, chooseFastestNode sees only this subnet's nodes.
    nodeDelayMap.clear()
    val deferredList = mutableListOf<Deferred<Unit>>()
    list?.forEach { node ->
        deferredList.add(MainScope().async(Dispatchers.IO) {
            val averageList = Collections.synchronizedList(mutableListOf<Long>())
            val pingDeferredList = mutableListOf<Deferred<Any>>()
            val socket = DatagramSocket().apply {
                soTimeout = 1000 // 设置超时为 1000ms
            }
            val strValue = "1"
            val sendData = strValue.toByteArray()
            val sendPacket = DatagramPacket(
                /* buf = */ sendData,
                /* length = */ sendData.size,
                /* address = */ InetAddress.getByName(node.node_ip),
                /* port = */ 8000
            )
            // 每隔 500ms 发送一次，共 5 次
            repeat(5) {
                MainScope().async(Dispatchers.IO) {
                    try {
                        val startTime = System.currentTimeMillis()
                        socket.send(sendPacket)
                        val receiveData = ByteArray(1024)
                        socket.receive(DatagramPacket(receiveData, receiveData.size))
                        averageList.add(System.currentTimeMillis() - startTime)
                    } catch (e: Exception) {
                        logD("${node.node_ip} ping error : ${e.message}")
                    }
                }.apply {
                    pingDeferredList.add(this)
                    kotlinx.coroutines.delay(500)
                }
            }
            pingDeferredList.forEach { it.await() }
            socket.close()
            nodeDelayMap[node.node_ip.toString()] =
                if (averageList.isEmpty()) Long.MAX_VALUE else averageList.toList().average().toLong()
        })
    }
    deferredList.forEach { it.await() }
}

/**
 * Sorts the recorded delays in ascending order and tries a blocking TCP connect to port 2082 on
 * each IP in turn, with no timeout set. Example: {a:40, b:25, c:MAX} tries b, then a, then c. If
 * none connects, the lowest-delay IP is returned anyway.
 */
private fun chooseFastestNode(): String {
    val sortedDelays = nodeDelayMap.toList().sortedBy { it.second }.toMap()
    var fastestNodeIp = sortedDelays.keys.first()
    if (sortedDelays.isNotEmpty()) {
        // 按延迟从低到高，选第一个 2082 端口可连通的节点
        run {
            sortedDelays.forEach { node ->
                try {
                    // use closes the socket right after it connects, since only reachability is
                    // checked.
                    Socket(node.key, 2082).use { socket ->
                        logD("socket connected")
                        fastestNodeIp = node.key
                        // Leaves the whole loop at the first IP that connects, keeping that IP as
                        // the result.
                        return@run
                    }
                } catch (e: Exception) {
                    logD("socket connect error : ${e.message}")
                }
            }
        }

    }
    return fastestNodeIp

}
