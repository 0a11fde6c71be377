/*
 * Asks the user view model whether an update exists and writes the reported Boolean into the given
 * Compose state.
 */
package com.quatator.route.ui

import androidx.compose.runtime.MutableState
import com.quatator.route.UserViewModel

suspend fun myPageCheckHaveUpdate(viewModel: UserViewModel, haveUpdate: MutableState<Boolean>) {
    viewModel.checkHaveUpdate {
        haveUpdate.value = it
    }
}
