/*
 * Looks up the client at a grid index and returns the key computed for it.
 */
package com.quatator.route.ui

import com.quatator.route.mode.ClientData

@Suppress("ClassName")
class BindDeviceListItemKey(
    private val key: (ClientData) -> Any,
    private val items: List<ClientData>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
