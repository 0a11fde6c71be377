/*
 * One list entry with IDs, client data, a file flag and an optional code-and-message Result.
 */
package com.quatator.route.mode

data class AccListData(
    val ID: Int,
    val area_id: Int,
    val client: ClientData,
    val file: Boolean,
    val game_id: String,
    val result: Result?
) {
    data class Result(
        val code: Int,
        val msg: String
    )
}
