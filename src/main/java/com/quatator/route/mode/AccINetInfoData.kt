/*
 * Holds three integer network figures: avg, loss and rate.
 */
package com.quatator.route.mode

data class AccINetInfoData(
    val avg: Int,
    val loss: Int,
    val rate: Int
)
