package com.quatator.route.ns

import com.quatator.route.mode.NodeData

/**
 * 子网选择信息
 */
data class SubnetSelectionInfo(
    val representativeNode: NodeData.NodeNew.Node,
    val subnetNodes: List<NodeData.NodeNew.Node>
)
