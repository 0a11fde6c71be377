package com.quatator.route.ui

import com.quatator.route.mode.GameData

/**
 * Every index yields a null content type, so all cells share one.
 */
class ChooserServerTypeLambda(private val items: List<GameData.Server?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index access is kept for its bounds check; no content type is used
        items[index]
        return null
    }
}
