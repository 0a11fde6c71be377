package com.quatator.route

import com.quatator.route.mode.GameData

internal object NsGameListSort : (GameData, GameData) -> Int {
    override fun invoke(match: GameData, other: GameData): Int {
        // Compares only the first lowercase pinyin letter. An empty pinyin on either side throws.
        return match.pinyin.lowercase().firstOrNull()?.compareTo(other.pinyin.lowercase().first())!!
    }

}
