/*
 * Defines what the shared modal bottom sheet can show, and holds sheet state at file level so
 * every screen uses the same instance. The sheet state, the content selector and the visibility
 * flag are created once, when this file is first used.
 */
package com.quatator.route.ui

import android.util.DisplayMetrics

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.ui.unit.Density

import com.quatator.route.App

import kotlinx.coroutines.flow.MutableStateFlow

sealed class BottomSheetType {
    object Share : BottomSheetType()
    object CodeEdit : BottomSheetType()
    object Empty : BottomSheetType()
}

/**
 * Read once, so later changes to the screen size do not update widthPixels.
 */
private val displayMetrics: DisplayMetrics = App.CONTEXT.resources.displayMetrics

val widthPixels = displayMetrics.widthPixels

/**
 * Density is width/375, so 750 px wide gives 2, and dp values scale as if the screen were 375 dp
 * wide; isSkipHalfExpanded opens the sheet straight to full height.
 */
@OptIn(ExperimentalMaterialApi::class)
val bs = ModalBottomSheetState(
    initialValue = ModalBottomSheetValue.Hidden,
    density = Density(
        widthPixels / 375f,
        1f
    ),
    isSkipHalfExpanded = true
)

/**
 * Starts as Empty until a screen picks Share or CodeEdit.
 */
val bottomSheetType = MutableStateFlow<BottomSheetType>(BottomSheetType.Empty)
val bsShow = MutableStateFlow(false)
