/*
 * Holds shared Compose state for the terminals waiting to be bound and for the terminal being
 * edited, with a setter that swaps in a new list.
 */
package com.quatator.route.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quatator.route.mode.ClientData

/**
 * 商户路由器下的终端列表：RefreshClientList 与 BindViewModel 写入，绑定页、二维码页读取
 */
val clientListToBind: SnapshotStateList<ClientData> = mutableStateListOf()

fun setClientListToBind(list: List<ClientData>) {
    // Clearing before adding replaces the contents instead of appending, and an empty input leaves
    // the list empty.
    clientListToBind.clear()
    clientListToBind.addAll(list)
}

/**
 * 二维码编辑弹窗（BottomSheetType.CodeEdit）所编辑的终端
 */
val codeEditClient = mutableStateOf<ClientData?>(null)
