/*
 * Suspending callback that sets bottomSheetType to CodeEdit and then calls bs.show().
 */
package com.quatator.route.ui

import kotlinx.coroutines.CoroutineScope

internal class ShowCodeEditSheet() : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bottomSheetType.value = BottomSheetType.CodeEdit
        bs.show()
    }
}
