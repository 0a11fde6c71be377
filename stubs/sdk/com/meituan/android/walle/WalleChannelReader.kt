// Stand-in for the Walle channel reader (not served by any registry). Walle reads a channel written
// into the APK's signing block; this build makes no such APK, so no channel is found.
package com.meituan.android.walle

import android.content.Context

/**
 * getChannel ignores its context and returns null on every call.
 */
object WalleChannelReader {
    @JvmStatic fun getChannel(context: Context): String? = null
}
