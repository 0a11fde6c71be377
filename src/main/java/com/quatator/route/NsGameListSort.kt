package com.quatator.route

import com.quatator.route.mode.GameData

internal object NsGameListSort : (GameData, GameData) -> Int {
    override fun invoke(match: GameData, other: GameData): Int {
        // Compares only the first lowercase pinyin letter. An empty pinyin sorts first.
        return compareValues(match.pinyin.lowercase().firstOrNull(), other.pinyin.lowercase().firstOrNull())
    }

}
