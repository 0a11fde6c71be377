/*
 * Holds the Compose state for a screen: permission and dialog flags, two 30-point ping histories
 * with their latest values, and two countdowns. updateChart polls TestSpeedUtil.pingStr through
 * timeFlow every five seconds and rolls both histories forward. startDownTime disables
 * btnClickable while it counts down into downTimeValue. startGameDownTime counts from 3 to 0 and
 * reports only through its callbacks. The companion keeps name-auth dialog state and a config path
 * shared by every instance.
 */
package com.quatator.route

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.quatator.route.base.BaseGameViewModel
import com.quatator.route.util.TestSpeedUtil
import com.quatator.route.util.logD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

class  AccViewModel : BaseGameViewModel(){
    private val userRepository by lazy { UserRepository() }


    var downTimeJob: Job? =null

    private var startTimeJob: Job? = null

    val showStopAccTipsDialog:MutableState<Boolean> =  mutableStateOf(false)

    var afterPingData = mutableStateListOf<Int>(*Array(30) { 0 })
    var beforePingData = mutableStateListOf<Int>(*Array(30) { 0 })


    val showDrawOverPermissionDialog:MutableState<Boolean> =  mutableStateOf(false)
    val showAppUsePermissionDialog:MutableState<Boolean> =  mutableStateOf(false)



    /**
     * A cold flow, so each collector runs its own endless loop, which ends only when the
     * collecting job is cancelled. In each pair, first feeds the before series and second the
     * after series.
     */
    val timeFlow: Flow<Pair<Int, Int>> = flow {
        while (true) {
            logD(" emit(pingStr.value) "+ TestSpeedUtil.pingStr.value)
            emit(TestSpeedUtil.pingStr.value)
            delay(5000)
        }
    }

    val afterPing = mutableStateOf<Int>(0)
    val beforePing = mutableStateOf<Int>(0)

    /**
     * Reset to 300 on every tick, which matches the cap applied to stored points.
     */
    var maxChartY =  300


    fun updateChart() {
        logD("updateChart")
        // Cancelling first keeps repeated calls from running two loops that would shift the chart
        // twice per tick.
        startTimeJob?.cancel()
        startTimeJob = launch {
            timeFlow.collectIndexed { _ ,value ->
                // Shift the chart left and write the newest ping (capped at 300) into the tail
                for (i in 0..29) {
                    // Slots 0 to 26 take their right neighbour, and slots 27 to 29 all receive the
                    // new value. A reading of (120, 450) fills those three before slots with 120
                    // and the after slots with 300.
                    if(i<=26){
                        afterPingData[i] = afterPingData[i + 1]
                        beforePingData[i] = beforePingData[i + 1]
                    }else{
                        afterPingData[i]= if(value.second>300) 300 else value.second
                        beforePingData[i]= if(value.first>300) 300 else value.first
                    }
                }
                maxChartY = 300
                logD(" value.first "+value.first)
                logD(" value.first "+value.second)
                beforePing.value = value.first
                afterPing.value = value.second
            }
        }
    }


    val downTimeValue = mutableStateOf(5)
    val btnClickable= mutableStateOf(false)
    /**
     * Emits startTime down to 0, one value per second, so the default 5 yields six values over
     * about six seconds.
     */
    fun startDownTime(startTime: Int = 5) {
        launch {
            flow {
                (startTime downTo 0).forEach {
                    emit(it)
                    delay(1000)
                }
            }.flowOn(Dispatchers.Main)
                .onStart {
                    btnClickable.value=false
                }
                .onCompletion {
                    // onCompletion also runs when the job is cancelled, so the button is
                    // re-enabled in that case too.
                    btnClickable.value=true
                }
                .collect{
                    downTimeValue.value=it
                }
        }
    }
    fun startGameDownTime(
        onStart: (Int) -> Unit,
        onTime: ((Int) -> Unit),
        onCompletion: (() -> Unit),
        onFinish: (() -> Unit)
    ) {
        // Cancelling the earlier countdown still runs its onCompletion callback.
        downTimeJob?.cancel()
        // The delay precedes each emit, so 3 arrives after 1 s and 0 after 4 s. onFinish runs
        // before onTime(0).
        downTimeJob = launch {
           flow{
                (3 downTo 0).forEach {
                    delay(1000)
                    emit(it)
                }
            }.onStart { onStart.invoke(3) }
                .onCompletion { onCompletion() }
                .collect {
                if (it == 0) {
                    onFinish()
                }
                onTime(it)
            }
        }
    }

    companion object {
        val inputRealName = mutableStateOf("")
        val inputCardNum = mutableStateOf("")
        val showNameAuthDialog = mutableStateOf(false)
        val showNameAuthTimeTipsDialog = mutableStateOf(false)
        val showNameAuthDoneDialog = mutableStateOf(false)
        /**
         * Evaluated when the companion is first touched, so App.CONTEXT must already be set by
         * then.
         */
        val configPath = App.CONTEXT.filesDir.absolutePath + "/duckConfig/presets.bytes"

        val showReqDocumentFilePermissionDialog = mutableStateOf(false)

    }



}
