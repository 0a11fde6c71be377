/*
 * Gives every index a null content type, after first reading items[index].
 */
package com.quatator.route.ui

import com.quatator.route.mode.GameData

class SearchGameContentType(private val items: List<GameData>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
