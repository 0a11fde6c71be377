/*
 * Logs the "vpn_data_key" string of messages with what 1 on the given looper, and sets
 * isNsConnected true when it is "1"; other codes go to Handler.
 */
package com.quatator.route.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

class MainActivityIncomingHandler(
    looper: Looper,
    private val context: Context
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            val data = msg.data.getString("vpn_data_key")
            Log.d("MainApp", "Received callback from VPN: $data")
            // A null or any other value leaves the flag as it was, so this handler never sets it
            // back to false.
            if(data == "1") {
                isNsConnected.value = true
            }
        } else {
            super.handleMessage(msg)
        }
    }
}
