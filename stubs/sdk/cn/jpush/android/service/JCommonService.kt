// Stand-in for the JPush SDK's service base class (not served by any registry): a bound-less service.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Only onBind is overridden, returning null; other callbacks keep platform defaults.
 */
open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
