/*
 * Gives view models a launch helper that runs a suspend block in viewModelScope and routes any
 * failure to a suspending handler, so the coroutine ends without crashing the app.
 */
package com.quatator.route.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatator.route.util.logD
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ViewModel base: [launch] runs a block in the viewModelScope; a failure goes to the handler
 * (by default it is logged), which may suspend, instead of crashing the app.
 */
open class BaseGameViewModel : ViewModel() {

    fun launch(
        coroutineExceptionHandler: suspend CoroutineScope.(Throwable) -> Unit = { logD("launch failed: ${it.message}") },
        block: suspend CoroutineScope.() -> Unit,
    ): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            coroutineExceptionHandler(e)
        }
    }
}
