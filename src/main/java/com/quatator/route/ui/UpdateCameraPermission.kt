/*
 * Sets cameraPermission to true once the camera permission is granted; it never sets it back to
 * false, so a later denial leaves an earlier true unchanged.
 */
package com.quatator.route.ui

import androidx.compose.runtime.MutableState
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted

@OptIn(ExperimentalPermissionsApi::class)
suspend fun updateCameraPermission(
    permissionState: PermissionState,
    cameraPermission: MutableState<Boolean>
) {
    if (permissionState.status.isGranted) {
        cameraPermission.value = true
    }
}
