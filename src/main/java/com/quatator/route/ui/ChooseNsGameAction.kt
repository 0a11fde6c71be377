/*
 * Tap action for an NS game row: stores the game's id in UserInfo and the game itself in
 * chooseNsGame, then pops back.
 */
package com.quatator.route.ui

import androidx.navigation.NavHostController

import com.quatator.route.mode.GameData
import com.quatator.route.util.UserInfo

internal class ChooseNsGameAction(
    private val item: GameData,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        //设置选中的NS游戏ID
        UserInfo.chooseNsGameId = item.game_id
        chooseNsGame.value = item
        //退回上一页
        navController.popBackStack()
    }
}
