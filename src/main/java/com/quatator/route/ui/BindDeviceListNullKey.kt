/*
 * Key function over clients that ignores its argument and always returns null.
 */
package com.quatator.route.ui

import com.quatator.route.mode.ClientData

@Suppress("ClassName")
object BindDeviceListNullKey : Function1<ClientData, Nothing?> {
    override fun invoke(client: ClientData): Nothing? = null
}
