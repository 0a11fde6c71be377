/*
 * Returns a suspend lambda that sends NodesReq(id, gameId) to getNodes, and its result is
 * ApiPcResponse, not ApiResponse.
 */
package com.quatator.route

import com.quatator.route.base.ApiPcResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.NodeData
import com.quatator.route.mode.NodesReq

fun nodesRequest(
    id: Int,
    gameId: Int
): suspend (ApiService) -> ApiPcResponse<NodeData> =
    { it.getNodes(NodesReq(id, gameId)) }
