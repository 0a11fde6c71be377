/*
 * One client entry; hostname, id and binding can be reassigned, and binding and time may be null.
 */
package com.quatator.route.mode

data class ClientData(
    var hostname: String,
    var id: Int,
    val `interface`: String,
    val ip: String,
    val mac: String,
    val online: Boolean,
    var binding: Boolean?,
    val time: Long?,
    val os: String
)
