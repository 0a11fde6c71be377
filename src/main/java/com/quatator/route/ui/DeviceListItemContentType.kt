/*
 * Turns a per-client content-type function into an index-based one by looking up items[index]
 * first.
 */
package com.quatator.route.ui

import com.quatator.route.mode.ClientData

class DeviceListItemContentType(
    private val contentType: (item: ClientData) -> Any?,
    private val items: List<ClientData>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
