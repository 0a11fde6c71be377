/*
 * Shows the app's launch screen: users on their first open get launchDialog instead, and everyone
 * else sees two images around a bordered tagline and is moved to the "main" route three seconds
 * later. Leaving goes through goToMain, which also removes "launch" from the back stack. showGMAd
 * and showLoadingText are top-level observable states that live for the whole process, not per
 * screen.
 */
package com.quatator.route.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import coil3.compose.AsyncImage

import com.quatator.route.R
import com.quatator.route.LocalNavController
import com.quatator.route.util.UserInfo
import com.quatator.route.ui.theme.titleBlack

import kotlinx.coroutines.delay

/**
 * Top-level state is shared by every composable that reads it, and any read of .value during
 * composition triggers recomposition when it changes.
 */
val showGMAd = androidx.compose.runtime.mutableStateOf(false)
val showLoadingText = androidx.compose.runtime.mutableStateOf(true)

@Composable
fun launchPage() {
    val scope = rememberCoroutineScope()
    // Reading showGMAd.value here subscribes launchPage to that state, so changing it recomposes
    // this screen.
    val message = "showAd : ${showGMAd.value}"
    // The early return comes before LaunchedEffect, so on first open this screen never navigates
    // to main on its own.
    if (UserInfo.isFirstOpen){
        launchDialog()
        return
    }
    // Needs an ancestor that provides LocalNavController.
    val navController = LocalNavController.current
    // Leave the launch screen for the main page after three seconds
    LaunchedEffect(Unit) {
        delay(3000)
        goToMain(navController)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // FillBounds stretches the image to exactly 128x32 dp, whatever its own aspect ratio.
        AsyncImage(
            model = R.mipmap.ic_launch_top_text,
            contentDescription = "",
            modifier = Modifier
                .padding(top = 120.dp)
                .width(128.dp)
                .height(32.dp),
            contentScale = ContentScale.FillBounds,
            filterQuality = FilterQuality.None
        )

        // The first padding sits outside the circular border as margin, and the later horizontal
        // padding sits inside it around the text.
        Box(modifier = Modifier.padding(top = 15.dp, bottom = 55.dp).height(36.dp)
            .border(width = 1.dp, color = Color(0xFF2777FE),  shape = CircleShape)
            .padding(horizontal = 22.dp), contentAlignment = Alignment.Center) {
            androidx.compose.material.Text(
                text = "一键开启 专业主机联机加速",
                color = titleBlack,
                fontSize = 16.sp
            )
        }
        AsyncImage(
            model = R.mipmap.ic_launch_center,
            contentDescription = "",
            modifier = Modifier.size(289.dp , 315.dp),
            contentScale = ContentScale.FillBounds,
            filterQuality = FilterQuality.None
        )
    }
}

/**
 * launchSingleTop avoids stacking a second main on top, and inclusive popUpTo("launch") drops the
 * launch screen, so Back does not return to it.
 */
fun goToMain(navController: NavController) {
    navController.navigate("main") {
        launchSingleTop = true
        popUpTo("launch") {
            inclusive = true
        }
    }
}
