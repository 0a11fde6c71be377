package com.quatator.route

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.base.ApiResult
import com.quatator.route.mode.BindResult
import com.quatator.route.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Who the cloud says holds [mac] ("" when free), through the app's own bind-state call. */
fun boundPhone(mac: String = Stubs.JIN_ROUTER): String =
    ((runBlocking { UserRepository().getBindState(mac) } as ApiResult.Success<BindResult?>).data!!).let { if (it.had_binding) it.phone else "" }

fun grantPermissions(vararg permissions: String) =
    shadowOf(ApplicationProvider.getApplicationContext<App>()).grantPermissions(*permissions)

/** Job 6: bind the router the phone is connected to, from the main page's "合作路由器" card. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BindRouterTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000701"

    @Test
    fun bindOnRouterWifiThenMainListsItsDevices() {
        joinRouterWifi()
        grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.passConsent()
        app.signIn(phone)
        app.clickText("合作路由器")
        app.waitForRoute("ConnectingPage")
        app.waitForText("型号 ：jin-JAX3000C")
        app.clickText("确认绑定")
        app.waitForText("设备绑定成功")
        app.waitForRoute("main")
        assertEquals(phone, boundPhone())
        app.waitForText("连接中", 20_000, substring = true)
        app.waitForText("jin-JAX3000C")
        app.waitForText("PS5-Living", 20_000)
        app.screenshot("router-bound.png")
    }
}
