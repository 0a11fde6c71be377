package com.quatator.route.mode

/**
 * 用于上传传感器转台数据
 */
data class UploadSensorData(
    val type: String,
    val context: String
)
