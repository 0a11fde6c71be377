/*
 * Records a reply delay the same way as pingNodeDelay: send the probe, wait for a reply of up to
 * 1024 bytes, and store the wall-clock gap in milliseconds. For example, a start of 1000 and a
 * stop of 1042 stores 42.
 */
package com.quatator.route.ns

import com.quatator.route.mode.NodeData
import com.quatator.route.util.logD
import java.net.DatagramPacket
import java.net.DatagramSocket

fun pingNodeDelay2(
    socket: DatagramSocket,
    sendPacket: DatagramPacket,
    node: NodeData.NodeNew.Node,
    tempDelayList: MutableList<Long>
): Boolean {
    return try {
        val startTime = System.currentTimeMillis()
        socket.send(sendPacket)

        sendPacket.length = sendPacket.data.size
        val responsePacket = DatagramPacket(ByteArray(1024), 1024)
        socket.receive(responsePacket)
        val stopTime = System.currentTimeMillis()

        val tspanTime = stopTime - startTime
        logD("ip : " + node.node_ip + " , PingTime  " + tspanTime + " ")
        tempDelayList.add(tspanTime)
    } catch (e: Exception) {
        logD("catch error :" + e.message)
        logD("ip : " + node.node_ip + "  ping timeout")
        // Failures such as a receive timeout store 1000, so the list keeps one value per attempt.
        tempDelayList.add(1000)
    }
}
