package com.quatator.route.ui

import com.quatator.route.mode.GameData

class ChooserServerKeyLambda(
    private val key: (Int, GameData.Server?) -> Any,
    private val items: List<GameData.Server?>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the item passed on may be null.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(index, item)
    }
}
