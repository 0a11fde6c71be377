/*
 * Describes one router entry as an immutable value; every field is a non-null type, so each must
 * be supplied.
 */
package com.quatator.route.mode

data class RouterListData(
    val created_at: String,
    val id: Int,
    val route_mac: String,
    val route_name: String,
    val status: String,
    val updated_at: String,
    val user_id: String,
    val version: String,
    val is_jin:Boolean,
    val model:String,
    val fwversion:String
)
