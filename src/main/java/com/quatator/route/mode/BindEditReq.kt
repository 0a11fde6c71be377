/*
 * Pairs an id with a hostname; both have defaults, so it can be built with no arguments.
 */
package com.quatator.route.mode

data class BindEditReq(
    val id: Int = 0,
    val hostname: String = ""
)
