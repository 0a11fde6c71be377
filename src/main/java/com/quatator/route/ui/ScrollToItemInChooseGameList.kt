package com.quatator.route.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls [listState] to [targetIndex] with no offset in [ChooseGameList].
 */
internal suspend fun scrollToItemInChooseGameList(
    listState: LazyListState,
    targetIndex: Int
) {
    // Jumps with no animation, and needs a coroutine to call it.
    listState.scrollToItem(index = targetIndex)
}
