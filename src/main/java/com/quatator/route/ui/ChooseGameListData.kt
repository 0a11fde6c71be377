/*
 * Pairs a mac string with a GameData that may be null and can be reassigned later.
 */
package com.quatator.route.ui

import com.quatator.route.mode.GameData

data class ChooseGameListData(val mac: String, var game: GameData?)
