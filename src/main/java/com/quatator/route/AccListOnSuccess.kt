/*
 * Writes data into the holder, falling back to empty when null.
 */
package com.quatator.route

import com.quatator.route.mode.AccListData
import kotlin.jvm.internal.Ref

suspend fun accListOnSuccess(accListData: Ref.ObjectRef<List<AccListData>>, data: List<AccListData>?){
    accListData.element = data ?: emptyList()
}
