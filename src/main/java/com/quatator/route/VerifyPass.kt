/*
 * Passes url unchanged to the receiver's verifyPass call and returns its result.
 */
package com.quatator.route

import com.quatator.route.base.ApiService

suspend fun ApiService.verifyPass(url: String) = verifyPass(url)
