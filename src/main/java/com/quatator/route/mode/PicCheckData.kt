/*
 * Pairs a ticket string with a randstr string, both required and non-null.
 */
package com.quatator.route.mode

data class PicCheckData(
    val ticket: String,
    val randstr: String
)
