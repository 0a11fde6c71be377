/*
 * Request body holding a single required integer field named ID.
 */
package com.quatator.route.mode

data class StopReq(
    val ID: Int
)
