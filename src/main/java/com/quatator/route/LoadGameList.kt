/*
 * Loads the game list for an OS, using the allGameList entry whose first matches os when one
 * exists, and otherwise calling the Switch or generic game-list endpoint. Either path strips
 * "Switch-" from names, fills pinyin initials, sorts and groups games by first initial into
 * gameListWithTitle, then publishes the list to gameList. Errors are only logged.
 */
package com.quatator.route

import com.quatator.route.base.ApiResult
import com.quatator.route.mode.GameData
import com.quatator.route.ui.allGameList
import com.quatator.route.util.getPinyinInitials
import com.quatator.route.util.logD
import java.util.Locale

suspend fun MainViewModel.loadGameList(os: String) {
    val cachedGameList: List<GameData>? = allGameList.find { it.first == os }?.second
    if (cachedGameList != null) {
        cachedGameList.forEach {
            if (it.game_name.contains("Switch-")) {
                // This mutates the shared GameData objects in place, so cached entries keep the
                // stripped name; for example, "Switch-Zelda" becomes "Zelda".
                it.game_name = it.game_name.replace("Switch-", "")
            }
            it.pinyin = getPinyinInitials(it.game_name)
        }
        // Only the first initial is compared, so games sharing a letter keep their source order
        // because sortedWith is stable. An empty pinyin gives null, which compareValues puts
        // before any letter.
        val sortedAfterList = cachedGameList.sortedWith { first, second ->
            compareValues(first.pinyin.lowercase(Locale.ROOT).firstOrNull(),
                second.pinyin.lowercase(Locale.ROOT).firstOrNull())
        }
        // groupBy keeps first-appearance order, so the groups come out in sorted order; a null key
        // is stored as the string "null".
        val gameListTitle = sortedAfterList.groupBy { it.pinyin.lowercase(Locale.ROOT).firstOrNull() }
        // Refilled on each call, so the groups follow the os just loaded.
        gameListWithTitle.clear()
        gameListTitle.forEach { (letter, games) ->
            gameListWithTitle.add(letter.toString() to games)
        }
        // gameList gets the unsorted list; only gameListWithTitle is sorted.
        gameList.value = cachedGameList
    } else {
        // os is matched case-insensitively: "Switch" goes to getNsGameList, and any other value is
        // passed lowercased to getGameList.
        val gameListResult: ApiResult<List<GameData>?>? = if (os.lowercase() == "switch") {
            userRepository.getNsGameList()
        } else userRepository.getGameList(os.lowercase())
        // A null result or null data leaves gameList and gameListWithTitle untouched.
        gameListResult?.let {
            if (gameListResult is ApiResult.Success) {
                gameListResult.data?.let {
                    it.forEach {
                        if (it.game_name.contains("Switch-")) {
                            it.game_name = it.game_name.replace("Switch-", "")
                        }
                        it.pinyin = getPinyinInitials(it.game_name)
                    }
                    val sortedAfterList = it.sortedWith { first, second ->
                        compareValues(first.pinyin.lowercase(Locale.ROOT).firstOrNull(),
                            second.pinyin.lowercase(Locale.ROOT).firstOrNull())
                    }
                    val gameListTitle = sortedAfterList.groupBy { it.pinyin.lowercase(Locale.ROOT).firstOrNull() }
                    gameListWithTitle.clear()
                    gameListTitle.forEach { (letter, games) ->
                        gameListWithTitle.add(letter.toString() to games)
                    }

                    gameList.value = it
                }

            } else if (gameListResult is ApiResult.Error) {
                logD("error ; ${gameListResult.exception.message}")
            }
        }
    }
}
