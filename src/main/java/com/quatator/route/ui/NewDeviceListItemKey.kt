/*
 * Turns a per-client key function into an index-based lookup over the items list.
 */
package com.quatator.route.ui

import com.quatator.route.mode.ClientData

class NewDeviceListItemKey(
    private val key: (item: ClientData) -> Any,
    private val items: List<ClientData>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
