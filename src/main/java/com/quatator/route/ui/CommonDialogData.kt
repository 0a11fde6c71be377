/*
 * Holds a dialog's title, text, button labels, optional click handlers and an optional composable
 * body run in a ColumnScope.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Every field has a default and stays mutable, so an instance can be made empty and filled in
 * later; handlers and content start as null.
 */
data class CommonDialogData(
    var title: String = "",
    var posBtnText: String = "确定",
    var negBtnText: String = "取消",
    var context: String = "",
    var posBtnClick: (() -> Unit)? = null,
    var negBtnClick: (() -> Unit)? = null,
    var content: (@Composable ColumnScope.() -> Unit)? = null
)
