/*
 * Single-field request value whose id may be null and has no default.
 */
package com.quatator.route.mode

data class IdReq(val id:Int?)
