/*
 * Holds a nullable list of entries whose fields are all optional, defaulting to an empty string or
 * zero when left out at construction.
 */
package com.quatator.route.mode

data class ActivityGetData(
    val list: List<Data>?
) {
    /**
     * Every field is read-only except skip_type, which can be reassigned after construction.
     */
    data class Data(
        val android_version: String? = "",
        val begin_time: String? = "",
        val channel: String? = "",
        val create_date: String? = "",
        val end_time: String? = "",
        val id: Int? = 0,
        val color: String? = "",
        val img: String? = "",
        val io_version: String? = "",
        val link_app: String? = "",
        val link_html: String? = "",
        val is_login: Int? = 0,
        val os: String? = "",
        val remark: String? = "",
        val status: Int? = 0,
        val title: String? = "",
        val type: Int? = 0,
        val share_type:Int? = 0,
        val user_grade: String? = "",
        val show_num: Int? = 0,
        val show_type: Int? = 0,
        var skip_type: Int? = 0
    )
}
