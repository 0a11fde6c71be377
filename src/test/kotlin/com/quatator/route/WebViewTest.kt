/*
 * Checks the in-app web view: which URL it loads, how the page's JsBridge calls drive the app, how
 * links to other sites and apps leave the view, and how the file chooser hands picks back.
 * openAboutLink reaches a page from the About page and waits until the web view has loaded
 * something; tests then act on the view's shadow, its clients and the activity's started intents.
 * The @After step closes the share sheet, which stays in shared state between tests.
 */
package com.quatator.route

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebSettings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.ui.BottomSheetType
import com.quatator.route.ui.bottomSheetType
import com.quatator.route.ui.bsShow
import com.quatator.route.ui.mWebView
import com.quatator.route.util.JsBridge
import com.quatator.route.util.UserInfo
import com.quatator.route.util.jsPayCallBack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Agreement pages in the in-app web view, the page's bridge "yebaoapp", app links and the file chooser. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class WebViewTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    // The share sheet the page opened stays open in the app's state: close it for the next test.
    @After fun closeSheet() { bsShow.value = false; bottomSheetType.value = BottomSheetType.Empty }

    /**
     * Signs in first only when a phone is given.
     */
    private fun openAboutLink(link: String, phone: String? = null) {
        app.passConsent()
        phone?.let { app.signIn(it) }
        app.onNodeWithContentDescription("Avatar").performClick()
        app.clickText("关于我们")
        app.clickText(link)
        app.waitForRoute("webView/{url}")
        app.waitUntil { mWebView != null && shadowOf(mWebView).lastLoadedUrl != null }
    }

    @Test
    fun agreementOpensWithItsUrlAndThePageDrivesTheApp() {
        openAboutLink("用户服务协议")
        assertEquals(UserInfo.URL_SERVICE_AGREEMENT, MainActivity.appNavController!!.currentBackStackEntry!!.arguments!!.getString("url"))
        val web = shadowOf(mWebView)
        assertEquals(UserInfo.URL_SERVICE_AGREEMENT, web.lastLoadedUrl)
        // The cast fails if something else is registered under that name.
        val bridge = web.getJavascriptInterface("yebaoapp") as JsBridge
        // The share call opens the share sheet and stores the callback name in jsPayCallBack for
        // the page to be answered later.
        bridge.invokedNativeFunc("pubgShare", null, "onPayResult")
        assertTrue(bottomSheetType.value == BottomSheetType.Share && bsShow.value)
        assertEquals("onPayResult", jsPayCallBack)
        bridge.invokedNativeFunc("share_url", "https://www.app-docs.example/share", null)
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The URL comes back as EXTRA_TEXT of the intent inside the chooser.
        assertEquals("https://www.app-docs.example/share", (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT))
        bridge.invokedNativeFunc("popBackStack", null, null)
        app.waitForRoute("AboutPage")
    }

    @Test
    fun signedInTheAppsPageGetsTheSessionAndOutsideLinksOpenInTheBrowser() {
        openAboutLink("隐私政策", "13800000051")
        val view = mWebView!!
        val web = shadowOf(view)
        // The view never loads mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        val page = web.lastLoadedUrl
        // Signed in, the page URL carries the user's token as mobile_token.
        assertEquals(UserInfo.token, Uri.parse(page).getQueryParameter("mobile_token"))
        // A link to another site goes to the browser; the page with the bridge stays.
        val outside = "https://www.example.org/news"
        // Registered so that an activity resolves for the browser's view intent.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(outside)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Main" } })
        // true means the web view does not load the link itself.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, outside))
        assertEquals(outside, shadowOf(app.activity).nextStartedActivity.dataString)
        assertEquals(page, web.lastLoadedUrl)
        // A link within the app's own site opens in place.
        web.webViewClient.shouldOverrideUrlLoading(view, UserInfo.URL_SERVICE_AGREEMENT)
        assertEquals(UserInfo.URL_SERVICE_AGREEMENT, web.lastLoadedUrl)
    }

    @Test
    fun appLinksGoToTheirAppsAndTheFileChooserReturnsPicks() {
        openAboutLink("隐私政策")
        val view = mWebView!!
        val client = shadowOf(view).webViewClient
        val packages = shadowOf(app.activity.packageManager)
        val links = listOf("weixin://wap/pay?prepayid=wx1", "alipays://platformapi/startapp?appId=20000067",
            "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")
        for (link in links) {
            // intent: links are parsed with the intent scheme and get CATEGORY_BROWSABLE; other
            // schemes become a plain view intent.
            val expected = if (link.startsWith("intent:")) Intent.parseUri(link, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
            // Each link's handler app is registered for exactly the expected intent.
            packages.addResolveInfoForIntent(expected, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.app"; name = "Main" } })
            assertTrue(client.shouldOverrideUrlLoading(view, link))
            // Only the data is compared, which shows the app opened the link it was given.
            assertEquals(expected.data, shadowOf(app.activity).nextStartedActivity.data)
        }
        // The page's file input opens the picker; the picked image goes back to the page.
        var picked: Array<Uri>? = null
        // The picker's parameters are null, so the app chooses what kind of file to ask for.
        view.webChromeClient!!.onShowFileChooser(view, ValueCallback { picked = it }, null)
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        val image = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        // The picked image comes back as a successful result to the request the app started.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        app.waitUntil { picked != null }
        // Exactly the one picked image reaches the page's callback.
        assertEquals(listOf(image), picked!!.toList())
    }
}
