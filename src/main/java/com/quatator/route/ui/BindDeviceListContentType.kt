/*
 * Looks up the client at a grid index and returns the content type computed for it.
 */
package com.quatator.route.ui

import com.quatator.route.mode.ClientData

@Suppress("ClassName")
class BindDeviceListContentType(
    private val contentType: (ClientData) -> Any?,
    private val items: List<ClientData>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
