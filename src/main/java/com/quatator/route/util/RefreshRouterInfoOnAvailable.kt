/*
 * Queries the device endpoint on port 5566 of the current gateway and publishes the result into
 * connectionRouterInfo. A success stores the returned RouterInfo, and an error clears it to null.
 * A new UserRepository is made on each call, and the function must run inside a coroutine.
 */
package com.quatator.route.util

import com.quatator.route.UserRepository
import com.quatator.route.base.ApiResult
import com.quatator.route.mode.RouterInfo
import com.quatator.route.ui.connectionRouterInfo
import com.quatator.route.ui.gateway

suspend fun refreshRouterInfoOnAvailable(){

        val userRepository = UserRepository()

        val url="http://${gateway}:5566/device"
                val connectionRouterInfoBasedGateway =
                    userRepository.getRouterInfo(url)
                        connectionRouterInfoBasedGateway?.let {
                            when (connectionRouterInfoBasedGateway) {
                                is ApiResult.Success -> {
                                    val data = connectionRouterInfoBasedGateway.data

                                    // Setting null first means the holder always passes through a
                                    // change before it takes the new value, even when that value
                                    // equals the old one.
                                    connectionRouterInfo.value = null
                                    // The cast throws a ClassCastException if the payload is not a
                                    // RouterInfo.
                                    connectionRouterInfo.value =  (data as RouterInfo)

                                }
                                else -> {
                                    (connectionRouterInfoBasedGateway)?.let {
                                        (connectionRouterInfoBasedGateway as? ApiResult.Error)?.let { e ->

                        e.exception.message

                                        // An error only clears the stored info; its message goes
                                        // nowhere.
                                        connectionRouterInfo.value = null

                                    }
                                    }
                                    }
                            }
                        }

            }
