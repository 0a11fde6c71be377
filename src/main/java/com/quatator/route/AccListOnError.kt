/*
 * Clears the shared holder so callers read an empty acc list.
 */
package com.quatator.route

import com.quatator.route.mode.AccListData
import kotlin.jvm.internal.Ref

suspend fun accListOnError(accListData: Ref.ObjectRef<List<AccListData>>){
    accListData.element = emptyList()
}
