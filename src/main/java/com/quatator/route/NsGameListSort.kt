package com.quatator.route

import com.quatator.route.mode.GameData

internal object NsGameListSort : (GameData, GameData) -> Int {
    override fun invoke(first: GameData, second: GameData): Int {
        // Compares only the first lowercase pinyin letter. An empty pinyin sorts first.
        return compareValues(first.pinyin.lowercase().firstOrNull(), second.pinyin.lowercase().firstOrNull())
    }

}
