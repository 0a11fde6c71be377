/*
 * Wraps a Material modal bottom sheet around page content, passing one shared sheet state to both
 * the sheet body and the page so either can show or hide the sheet. The sheet starts hidden and
 * opens straight to full height.
 */
package com.quatator.route.util

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BasicBottomSheetContentPageView(
    sheetContent: @Composable ColumnScope.(ModalBottomSheetState) -> Unit,
    content: @Composable (ModalBottomSheetState) -> Unit
) {

    // The state is remembered across recompositions, so both lambdas keep working on the same
    // instance; skipHalfExpanded removes the half-height stop between hidden and expanded.
    val sheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true
    )

    // A transparent scrim leaves the page underneath undimmed while the sheet is open.
    ModalBottomSheetLayout(
        sheetContent = {
            sheetContent(sheetState)
        },
        sheetState = sheetState,
        sheetShape = RoundedCornerShape(topStart = 8.dp,topEnd = 8.dp),
        sheetBackgroundColor = Color.White,
        scrimColor = Color.Transparent,
        content = {
            content(sheetState)
        }
    )
}
