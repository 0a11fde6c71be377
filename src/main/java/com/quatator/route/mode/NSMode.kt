/*
 * Wraps one non-null mode string in an immutable data class.
 */
package com.quatator.route.mode

data class NSMode(
    //review,正式
    val mode: String
)
