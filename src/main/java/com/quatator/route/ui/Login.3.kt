package com.quatator.route.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.LoginViewModel

var pickCheckWebview: WebView? = null
val picCheckUrl: String = ""

/**
 * Top-level state outlives any screen and is shared by every reader.
 */
val sendFailed: MutableState<Int> = mutableStateOf(0)

@Composable
fun BoxScope.PicCheckView(hasBg: Boolean = true, isLoginView: Boolean = true) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so showLoading is
    // shared within that owner.
    val loginViewModel: LoginViewModel = viewModel()
    if (isLoginView) {
        PicCheckWebView(picCheckUrl)
    } else {
        DestoryPicCheckWebView(picCheckUrl)
    }
    // Reading showLoading.value subscribes this composition, so the overlay follows the flag.
    if (loginViewModel.showLoading.value) {
        // Without hasBg the box still fills the parent; only the tint is dropped.
        Box(
            if (hasBg) Modifier
                .fillMaxSize()
                .background(color = Color(0x30f1f3ff))
            else Modifier
                .fillMaxSize()
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(60.dp)
                    .align(
                        Alignment.Center
                    ),
                color = Color.Blue,
            )
        }
    }
}
