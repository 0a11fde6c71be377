package com.quatator.route.ui

import com.quatator.route.mode.GameData

class ChooserServerKeyLambda(
    private val key: (Int, GameData.Server?) -> Any,
    private val items: List<GameData.Server?>
) : (Int) -> Any {
    /**
     * Throws if p1 is outside items; the item passed on may be null.
     */
    override fun invoke(p1: Int): Any {
        val item = items[p1]
        return key.invoke(p1, item)
    }
}
