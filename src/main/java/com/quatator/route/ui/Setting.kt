/*
 * Builds the hardware settings screen for the router held in the shared chooseRouter state. On
 * first composition it reads the phone's SSID and asks for fine location when the SSID cannot be
 * read. It then asks MainViewModel for account info, the web-admin password and router info, and
 * the password comes back through a callback into the local webPwd state. The page compares the
 * chosen router's MAC with the connected router's MAC to decide whether to show the LED and
 * management shortcuts and the SN row. Those shortcuts open the router's own web pages through a
 * webViewNoAppbar route. The firmware card and the unbind button do no work themselves; they only
 * set shared dialog flags.
 */
package com.quatator.route.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.blankj.utilcode.util.NetworkUtils
import com.quatator.route.LocalNavController
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.wifiName
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.copyToClipboard
import com.quatator.route.util.isRouterHaveNewVersion
import com.quatator.route.util.logD
import com.quatator.route.util.routerVersion
import com.quatator.route.util.toast

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

import androidx.compose.material.Text as MaterialText

/**
 * Single composable for the page. It relies on chooseRouter being set before it is shown, because
 * the launched effect and both web shortcuts dereference chooseRouter.value with !!, and a null
 * value there throws.
 */
@Composable
fun HardSettingPage() {
    // viewModel() returns the MainViewModel scoped to the nearest ViewModelStoreOwner, so this
    // page shares one instance with any other composable under that owner rather than making its
    // own.
    val model = viewModel<MainViewModel>()
    val nav = LocalNavController.current
    // The launcher is registered during composition and fired from the launched effect below. On a
    // grant it calls getRouterInfo again, because the first call in the effect has already run
    // without location access; on a denial it only logs.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            model.getRouterInfo()
            logD("定位权限已授予")
        } else {
            logD("定位权限被拒绝")
        }
    }
    // An empty string means the password has not arrived yet. Both web shortcuts check this and
    // fetch on demand. It is held with remember, so it resets when the page leaves composition.
    var webPwd by remember {
        mutableStateOf("")
    }
    // With the constant key true, this runs once each time the page enters composition and not on
    // recomposition. The SSID read comes first so the permission prompt can start before the
    // fetches. The prompt is asynchronous, so the fetches below do not wait for the user's answer.
    LaunchedEffect(key1 = true) {
        wifiName.value = NetworkUtils.getSSID()
        // SSID reads as "unknown" without location permission
        if (wifiName.value.contains("unknown")) {
            // Android reports the SSID as "<unknown ssid>" when location access is missing, and a
            // contains check catches that text.
            launcher.launch(ACCESS_FINE_LOCATION)
        }
        model.getRouteAccInfo(chooseRouter.value!!.route_mac)
        // The callback writes straight into webPwd, and that write is what lets later taps skip
        // the extra fetch.
        model.getWEBPwd(chooseRouter.value!!.route_mac, null) { webPwd = it }
        // This always runs once here, whatever the permission result. A later grant triggers a
        // second call from the launcher callback.
        model.getRouterInfo()
    }

    // Whether the chosen router is the one the phone is currently connected to
    val isChosenRouterConnected = chooseRouter.value?.route_mac == (connectionRouterInfo.value?.mac?.uppercase(Locale.ROOT)
            ?.replace(":", "-"))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = loginBgBrush), contentAlignment = Alignment.TopStart
    ) {
        AppBar("硬件设备", Color.Transparent)

        // The Box stacks its children at the top start, so the 90.dp top padding pushes this
        // column below the AppBar drawn just before it.
        Column(
            modifier = Modifier.padding(top = 90.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.align(Alignment.Start), verticalAlignment = Alignment.CenterVertically
            ) {

                Image(
                    painter = painterResource(id = R.mipmap.ic_route),
                    contentDescription = "Connected Router",
                    modifier =
                    Modifier
                        .padding(start = 16.dp)
                        .size(145.dp)
                )

                Column {
                    Text(
                        text = chooseRouter.value?.route_name ?: "",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W500
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "wifi : ${wifiName.value}",
                        color = Color(0xFFB6B6B6),
                        fontSize = 12.sp
                    )
                }
            }

            // Only a router flagged is_jin that is also the connected one gets the web shortcuts.
            // isChosenRouterConnected uppercases the connected MAC and swaps colons for dashes, so
            // aa:bb:cc:dd:ee:ff becomes AA-BB-CC-DD-EE-FF before it is compared with route_mac. A
            // route_mac in any other format therefore never matches.
            if ((chooseRouter.value?.is_jin == true) && isChosenRouterConnected) {
                // Modifier order sets the layout. The first paddings give a 16.dp outer margin,
                // the background fills what remains, and the padding after it insets the content
                // by 12.dp horizontally and 14.dp vertically inside the white card.
                Column(modifier = Modifier
                    .padding(top = 8.dp)
                    .padding(horizontal = 16.dp)
                    .background(
                        Color.White, shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 14.dp)
                    , verticalArrangement = Arrangement.spacedBy(28.dp)
                ) {
                    // With indication set to null the row shows no ripple, and this clickable
                    // overload takes an explicit, remembered interaction source.
                    val iconSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier.clickable(
                            interactionSource = iconSource,
                            indication = null
                        ) {
                            if (webPwd.isEmpty()) {
                                model.getWEBPwd(chooseRouter.value!!.route_mac, null) {
                                    webPwd = it
                                    val url = "http://$gateway/?password=${URLEncoder.encode(webPwd, StandardCharsets.UTF_8.toString())}#/ledLight"
                                    logD("url : http://$gateway/?password=***#/ledLight")
                                    nav.navigate(
                                        route = "webViewNoAppbar/${
                                            URLEncoder.encode(
                                                url, StandardCharsets.UTF_8.toString()
                                            )
                                        }"
                                    ) {
                                        // launchSingleTop stops repeated taps from stacking a
                                        // second copy of the web view when it is already on top.
                                        launchSingleTop = true
                                    }
                                }
                            } else {
                                val url = "http://$gateway/?password=${URLEncoder.encode(webPwd, StandardCharsets.UTF_8.toString())}#/ledLight"
                                logD("url : http://$gateway/?password=***#/ledLight")
                                nav.navigate(
                                    route = "webViewNoAppbar/${URLEncoder.encode(url, StandardCharsets.UTF_8.toString())}"
                                ) {
                                    launchSingleTop = true
                                }
                            }

                        }
                        , horizontalArrangement = Arrangement.Start
                        , verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "LED灯设置",
                            color = titleBlack,
                            fontSize = 16.sp
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Image(
                            painter = painterResource(id = R.mipmap.ic_arrow_right)
                            , contentDescription = "arrow"
                            , modifier = Modifier.size(16.dp)
                        )
                    }

                    // This works the same way as the LED row, except the fragment is #/home, which
                    // opens the router's management page.
                    val manageSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier.clickable(
                            interactionSource = manageSource,
                            indication = null
                        ) {
                            // Both branches build the same URL; only the timing differs, depending
                            // on whether webPwd is still empty.
                            if (webPwd.isEmpty()) {
                                model.getWEBPwd(chooseRouter.value!!.route_mac, null) {
                                    webPwd = it
                                    val url = "http://$gateway/?password=${URLEncoder.encode(webPwd, StandardCharsets.UTF_8.toString())}#/home"
                                    logD("url : http://$gateway/?password=***#/home")
                                    nav.navigate(
                                        route = "webViewNoAppbar/${
                                            URLEncoder.encode(
                                                url, StandardCharsets.UTF_8.toString()
                                            )
                                        }"
                                    ) {
                                        launchSingleTop = true
                                    }
                                }
                            } else {
                                val url = "http://$gateway/?password=${URLEncoder.encode(webPwd, StandardCharsets.UTF_8.toString())}#/home"
                                logD("url : http://$gateway/?password=***#/home")
                                nav.navigate(
                                    route = "webViewNoAppbar/${URLEncoder.encode(url, StandardCharsets.UTF_8.toString())}"
                                ) {
                                    launchSingleTop = true
                                }
                            }
                        }
                        , horizontalArrangement = Arrangement.Start
                        , verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "路由器管理",
                            color = titleBlack,
                            fontSize = 16.sp
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Image(
                            painter = painterResource(id = R.mipmap.ic_arrow_right)
                            , contentDescription = "arrow"
                            , modifier = Modifier.size(16.dp)
                        )
                    }
                }
            }
            // The whole firmware card is the tap target, so taps on the MAC and SN rows inside it
            // also reach this handler, unless those rows' own clickables consume them first.
            val iconSource = remember { MutableInteractionSource() }
            Column(modifier = Modifier
                .padding(top = 24.dp)
                .padding(horizontal = 16.dp)
                .background(
                    Color.White, shape = RoundedCornerShape(6.dp)
                )
                .clickable(
                    interactionSource = iconSource, indication = null
                ) {
                    // This repeats the badge condition further down, so the update dialog opens
                    // only when the new-version badge is showing. That means a chosen router
                    // exists, isRouterHaveNewVersion reports a newer version, and the status is
                    // not "offline".
                    if (chooseRouter.value != null && isRouterHaveNewVersion(chooseRouter.value!!) && chooseRouter.value?.status != "offline") {
                        showUpdateGujianDialog.value = true
                    }
                }
                .padding(horizontal = 12.dp, vertical = 14.dp)
                , verticalArrangement = Arrangement.spacedBy(28.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "固件版本",
                        color = titleBlack,
                        fontSize = 16.sp
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // When an update is offered, the badge and hint replace the current version
                    // text. Otherwise the version string is shown.
                    if (chooseRouter.value != null && isRouterHaveNewVersion(chooseRouter.value!!) && chooseRouter.value?.status != "offline") {
                        Image(painter = painterResource(id = R.mipmap.ic_new)
                            , contentDescription = ""
                            , modifier = Modifier.size(width = 25.dp, height = 8.5.dp)
                            , contentScale = ContentScale.FillBounds
                        )
                        Text(
                            text = " 发现新版本可以用哦！",
                            color = Color(0xFFB6B6B6),
                            fontSize = 12.sp
                        )
                    } else {
                        // With no chosen router the safe call yields null, and toString() turns
                        // that into the literal text null.
                        Text(
                            text = chooseRouter.value?.routerVersion().toString(),
                            color = Color(0xFFB6B6B6),
                            fontSize = 12.sp
                        )
                    }


                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "MAC地址",
                        color = titleBlack,
                        fontSize = 16.sp
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Tapping copies exactly the text shown here, including the literal null when
                    // no router is chosen.
                    Text(
                        modifier = Modifier.clickable(onClick = {
                            copyToClipboard(chooseRouter.value?.route_mac.toString())
                            toast("已复制到剪切板")
                        }),
                        text = chooseRouter.value?.route_mac.toString(),
                        color = Color(0xFFB6B6B6),
                        fontSize = 12.sp
                    )
                }

                // The SN comes from connectionRouterInfo, which describes the router the phone is
                // on. So it is shown only when that router is the chosen one, under the same rule
                // as the web shortcuts.
                if (chooseRouter.value?.is_jin == true && isChosenRouterConnected) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "SN码",
                            color = titleBlack,
                            fontSize = 16.sp
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            modifier = Modifier.clickable(onClick = {
                                copyToClipboard(connectionRouterInfo.value?.sn.toString())
                                toast("已复制到剪切板")
                            }),
                            text = connectionRouterInfo.value?.sn.toString(),
                            color = Color(0xFFB6B6B6),
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // The unbind button is drawn as a 1.dp red outline with no fill and no ripple.
            val btnSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .border(
                        width = 1.dp,
                        color = Color(0xFFEA0000),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .clickable(
                        interactionSource = btnSource,
                        indication = null,
                    ) {
                        // The tap only raises the shared showUnbindDialog flag; the unbind itself
                        // does not happen in this handler.
                        showUnbindDialog.value = true
                    }
                    , contentAlignment = Alignment.Center
            ) {
                // MaterialText is the androidx.compose.material Text under an alias, while the
                // rest of the page uses the material3 Text.
                MaterialText(
                    text = "路由器解绑",
                    color = Color(0xFFEA0000),
                    fontSize = 16.sp
                )
            }

        }
    }
}
