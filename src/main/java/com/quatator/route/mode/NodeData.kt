/*
 * Holds one node record as immutable data classes, where node_new groups Node entries into three
 * separate lists.
 */
package com.quatator.route.mode

/**
 * node is typed Any, so its contents need a runtime check or cast before use.
 */
data class NodeData(
    val icmp: String,
    val id: Int,
    val is_all_server: Int,
    val name: String,
    val node: Any,
    val node_new: NodeNew,
    val over_time: String,
    val special_host: String,
    val speed_ip_type: Int,
    val yb_game_area_id: Int
) {
    /**
     * Each list is nullable, so readers must handle null apart from an empty list.
     */
    data class NodeNew(
        val one: List<Node>?,
        val three: List<Node>?,
        val two: List<Node>?
    ) {
        data class Node(
            val MachineId: String,
            val circuit: String,
            val circuit_id: Int,
            val enter_add: String,
            val id: String,
            val is_open_vpn: Int,
            val node_ip: String,
            val node_name: String,
            val node_num: Int,
            val node_type: Int,
            val out_add: String,
            val province: Int,
            val sort: Int
        )
    }
}
