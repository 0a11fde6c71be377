/*
 * Adapts a key function of index and game into an index-only key lookup over items.
 */
package com.quatator.route.ui

import com.quatator.route.mode.GameData

class SearchGameKey(
    private val key: (
        index: Int,
        item: GameData,
    ) -> Any,
    private val items: List<GameData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(
            index,
            items[index],
        )
    }
}
