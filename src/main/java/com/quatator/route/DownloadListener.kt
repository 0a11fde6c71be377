/*
 * Callbacks for a download's start, progress, finish and failure; every default does nothing.
 */
package com.quatator.route

open class DownloadListener {
    open fun onStart(){

    }
    open fun onProgress(progress: Int, currentLength: Long){

    }
    open fun onFinish(path: String){

    }

    open fun onFail(e: Throwable){

    }
}
