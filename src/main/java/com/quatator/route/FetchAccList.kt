/*
 * Fetches a router's acc list by MAC, where the callbacks passed to checkResultCS write into a
 * shared holder.
 */
package com.quatator.route

import com.quatator.route.mode.AccListData
import com.quatator.route.util.checkResultCS
import kotlin.jvm.internal.Ref

suspend fun fetchAccList(viewModel: MainViewModel, mac: String): List<AccListData> {
    val accListData = Ref.ObjectRef<List<AccListData>>()
    // Starts empty, so a null response, which skips the block, yields an empty list.
    accListData.element = emptyList()
    viewModel.userRepository.getRouterAccList(mac)?.run {
                checkResultCS(
                    { accListOnError(accListData) },
                    { accListOnSuccess(accListData, it) }
                )
    }
    return accListData.element
}
