/*
 * Records a chosen game: for os "switch" it stores the game's id and the game itself; otherwise it
 * attaches the game to the client entry with this mac, adding one if absent. It then pops two
 * back-stack entries.
 */
package com.quatator.route.ui

import androidx.navigation.NavHostController

import com.quatator.route.mode.GameData
import com.quatator.route.util.UserInfo

class SearchGameSelectAction(
    private val os: String,
    private val game: GameData,
    private val mac: String,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        if (os == "switch") {
            UserInfo.chooseNsGameId = game.game_id
            chooseNsGame.value = game
        } else {
            if (chooseGameClientList.map { it.mac }.contains(mac)) {
                // When several entries share this mac, only the first gets the new game.
                chooseGameClientList.first { it.mac == mac }.apply {
                    this.game = this@SearchGameSelectAction.game
                }
            } else {
                chooseGameClientList.add(ChooseGameListData(mac = mac, game = game))
            }
        }
        // Two pops leave both the search screen and the screen before it.
        navController.popBackStack()
        navController.popBackStack()
    }
}
