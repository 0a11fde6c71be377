/*
 * Hands the UploadSensorData object unchanged to the receiver's sensorUpload call.
 */
package com.quatator.route

import com.quatator.route.base.ApiService
import com.quatator.route.mode.UploadSensorData

suspend fun ApiService.sensorUpload(data: UploadSensorData) =
    sensorUpload(data)
