/*
 * Immutable record of an id, user, phone, route MAC and name, creation time and the had_binding
 * flag.
 */
package com.quatator.route.mode

data class BindResult(
    val created_at: String,
    val had_binding: Boolean,
    val id: Int,
    val phone: String,
    val route_mac: String,
    val route_name: String,
    val user_id: String
)
