/*
 * Runs the same lookup as refreshRouterInfoOnAvailable: it queries port 5566 on the current
 * gateway, stores a returned RouterInfo in connectionRouterInfo, and sets it to null on an error.
 */
package com.quatator.route.util

import com.quatator.route.UserRepository
import com.quatator.route.base.ApiResult
import com.quatator.route.mode.RouterInfo
import com.quatator.route.ui.connectionRouterInfo
import com.quatator.route.ui.gateway

suspend fun refreshRouterInfoOnLost() {


        val userRepository = UserRepository()

        val url="http://${gateway}:5566/device"
        val connectionRouterInfoBasedGateway =
            userRepository.getRouterInfo(url)
                connectionRouterInfoBasedGateway?.let {
                    when (connectionRouterInfoBasedGateway) {
                        is ApiResult.Success -> {
                            val data = connectionRouterInfoBasedGateway.data

                            // Clearing to null before the assignment makes the holder change even
                            // when the new RouterInfo equals the previous one.
                            connectionRouterInfo.value = null
                            connectionRouterInfo.value =  (data as RouterInfo)

                        }
                        else -> {
                            (connectionRouterInfoBasedGateway)?.let {
                                (connectionRouterInfoBasedGateway as? ApiResult.Error)?.let { e ->

                                    e.exception.message

                                    // An error only clears the stored info; the exception message
                                    // is not passed on.
                                    connectionRouterInfo.value = null

                                }
                            }
                        }
                    }
                }

            }
