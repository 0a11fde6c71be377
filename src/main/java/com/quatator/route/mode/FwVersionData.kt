/*
 * Version record holding a file URL, force flag, issue time, current and last forced version
 * strings, and a message list.
 */
package com.quatator.route.mode

data class FwVersionData(
    val file_url: String,
    val force: Boolean,
    val issue_time: String,
    val update_msg: List<UpdateMsg>,
    val version: String,
    val last_force_version: String
) {
    /**
     * One message paired with the version string it belongs to.
     */
    data class UpdateMsg(
        val msg: String,
        val version: String
    )
}
