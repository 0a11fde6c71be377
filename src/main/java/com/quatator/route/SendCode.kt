/*
 * Passes type, phone and the nullable ticket and randstr unchanged to the receiver's sendCode.
 */
package com.quatator.route

import com.quatator.route.base.ApiService

suspend fun ApiService.sendCode(
    type: String,
    phone: String,
    ticket: String?,
    randstr: String?
) = sendCode(type, phone, ticket, randstr)
