/*
 * Exposes the receiver's getUpdateV2 under the name updateV2, taking no arguments.
 */
package com.quatator.route

import com.quatator.route.base.ApiService

suspend fun ApiService.updateV2() = getUpdateV2()
