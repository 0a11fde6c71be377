/*
 * Measures latency to the current node every five seconds and turns each reading into a
 * before/after delay pair and a percentage gain. The private ping flow takes the readings, and
 * startPing collects them on a new IO coroutine stored in job. Each sample feeds the running
 * averages through setAveragePing and is published as a pair into the Compose state pingStr. All
 * counters live in this singleton, so startPing resets them before it launches, while stopPing
 * only cancels the job and leaves the averages readable.
 */
package com.quatator.route.util

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.quatator.route.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * @Desc:  测速模块调用这个就行了
 */

object TestSpeedUtil {
    /**
     * startPing cancels any previous job before replacing it, so repeated starts do not stack
     * collectors.
     */
    var job: Job? = null
    private var pingCount: Int = 0
    private var totalDelay: Int = 0
    private var totalUp: Float = 0F
    private var averageDelay: Int = 0
    private var averageUp: Float = 0F
    /**
     * Counts loop rounds after the first reading; startPing does not reset it.
     */
    private var pingUpload = 0
    var area_id: Int? = null
    var testSpeedHost = ""
    var testSpeedHosts = listOf<String>()
    private var testSpeedIndex = 0
    /**
     * The float average is truncated toward zero, so 19.8 shows as "19%".
     */
    val averageUpStr: String
        get() = averageUp.toInt().toString() + "%"
    // 加速前后延迟
    val pingStr: MutableState<Pair<Int, Int>> = mutableStateOf(Pair(0, 0))

    data class PingData(val beforePing: String, val nodePing: String)

    // 2段延迟
    var delayPart2: Int? = -1
    // 节点延迟，超过2000时重置为40
    var nodePing: Int = 40
        set(value) {
            // Exactly 2000 is kept; only larger values fall back.
            field = if (value > 2000) 40 else value
        }

    // 一段延迟
    var ttl1Delay = "0"

    private var wifiDbm = ""

    var nestDbm = ""

    var lost = 0

    /**
     * A cold flow that emits once at once, then loops forever with a five-second wait before each
     * reading, so it ends only when the collecting coroutine is cancelled. Because the RSSI read
     * sits in runCatching, a null mainActivity or a failed lookup leaves wifiDbm unchanged.
     */
    private val ping: Flow<PingData>
        get() = flow {
            var milliseconds = NetWorkUtils.pingUdp(UserInfo.nodeIp)
            logD("ping 节点 ip" +UserInfo.nodeIp +"   延迟 : " +milliseconds)
            emit(PingData("0", milliseconds))
            while (true) {
                getNetString{

                }
                runCatching {
                    wifiDbm =  NetWorkUtils.getCurrentNetworkRssi(MainActivity.mainActivity!!)
                    logD("wifiDbm : "+ wifiDbm +"  nestDbm : "+ nestDbm)
                }
                delay(5000)

                pingUpload++
                milliseconds = NetWorkUtils.pingUdp(UserInfo.nodeIp)
                logD("ping 节点 ip" +UserInfo.nodeIp +"   延迟 : " +milliseconds)
                emit(PingData("0", milliseconds))
            }
        }

    // 开启测速  isFake是否使用假数据
    fun startPing(isFake: Boolean) {
        val randomNumber = (65..80).random()
        pingCount = 0
        totalDelay = 0
        totalUp = 0.0F
        averageUp = 0.0F
        averageDelay = 0
    // 根据 randomNumber 生成假数据的下限
        val range1 = randomNumber - 30..randomNumber - 20
        // randomNumber1 lies 20 to 30 below randomNumber; for example, with 70 it falls in 40..50.
        val randomNumber1 = range1.random()
        // 取消上一次测速
        job?.cancel("cancel", Throwable("cancel"))
        job = MainScope().launch(Dispatchers.IO) {
            ping.collect { pingData ->
                val beforeDouble = pingData.beforePing.split(" ")[0].toDouble()
                val nodePingDouble = pingData.nodePing.split(" ")[0].toDouble()
                if (!isFake) {
                    nodePing
                }
                val nodeDelay = nodePingDouble.toInt()
                // A reading of 999 is counted in lost.
                if (nodeDelay == 999) {
                    lost++
                }
                logD("加速后延迟：${ delayPart2!! + nodeDelay}，一段延迟：$ttl1Delay" +
                        " ,到节点延迟：$nodeDelay,2段延迟$delayPart2")

                if (  pingUpload % 12 == 0 && (UserInfo.testSpeedString.length > 0)){
                }
                var beforeStr = beforeDouble.toInt().toString()
                // 加速后延迟 = 节点延迟 + nodePing，最大300
                var afterDelay = nodeDelay + nodePing
                if (afterDelay > 300) {
                    afterDelay = 300
                }
                var afterStr = afterDelay.toString()
                // Without a before reading (0) there is no speed-up to count.
                val benefitPercent = if (beforeDouble > 0) (beforeDouble - afterDelay).toFloat() / beforeDouble.toFloat() * 100 else 0F
                val benefitPercentStr = String.format("%.2f", benefitPercent) + "%"
                // In fake mode only the fake sample below goes into the averages.
                if (!isFake) setAveragePing(afterDelay, benefitPercent)

                if (isFake) {
                    // 生成模拟数据
                    val fakeBefore = (randomNumber1..randomNumber).random().toDouble()
                    beforeStr = fakeBefore.toInt().toString()
                    // fakeAfter is 70 to 90 percent of fakeBefore, truncated; for example, 60 at
                    // 0.8 gives 48, a 20 percent gain.
                    val fakeAfter = ((70..90).random() / 100.0 * fakeBefore).toInt()
                    afterStr = fakeAfter.toString()
                    val fakePercent = (fakeBefore - fakeAfter).toFloat() / fakeBefore.toFloat() * 100
                    val fakePercentStr = String.format("%.2f", fakePercent) + "%"
                    // 平均延迟取毫秒数
                    setAveragePing(fakeAfter, fakePercent)
                }
                logD("beforeStr : $beforeStr")
                logD("afterStr : $afterStr")
                // Both strings come from Int.toString, so the pair is published on every sample.
                if (beforeStr.isNotEmpty() && afterStr.isNotEmpty()) {
                    logD("  pingStr.value = Pair(beforeStr.toInt(), afterStr.toInt())")
                    pingStr.value = Pair(beforeStr.toInt(), afterStr.toInt())
                }
            }
        }
    }

    // 关闭测速状态
    fun stopPing() {
        job?.cancel()
    }

    fun getAverageDelay(): String = averageDelay.toString() + "ms"

    val averagePing get() = averageDelay

    val avgSpeedUp get() = averageUp.toInt()

    private fun setAveragePing(pingAfter: Int, upAfter: Float) {
        // pingCount is raised before dividing, so it is never zero. The delay average uses integer
        // division, so totals of 150 or 151 over 2 samples both give 75.
        pingCount++
        totalDelay += pingAfter
        totalUp += upAfter
        // 这里是要除 ping测速状态的次数
        averageDelay = (totalDelay / pingCount)
        averageUp = (totalUp / pingCount)
    }
}
