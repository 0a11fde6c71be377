package com.quatator.route

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** quatator://router/<route> links, and the pages only they reach: colour picker, reset password. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DeepLinkTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    /** The system hands a tapped link to the running (singleTask) MainActivity. */
    private fun openLink(link: String) {
        // callActivityOnNewIntent calls onNewIntent on the existing activity instead of starting a
        // new instance, as happens when a singleTask activity is already on top.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.waitForIdle()
    }

    @Test
    fun colourPickerByLinkFollowsADragThenHomeLink() {
        app.passConsent()
        openLink("quatator://router/PickColorPage")
        app.waitForRoute("PickColorPage")
        app.waitForText("HEX: #FF0000")
        // The wheel (250 dp) sits 20 dp above the 100 dp preview, which sits 20 dp above the values.
        val hexTop = app.onAllNodesWithText("HEX:", substring = true)[0].fetchSemanticsNode().boundsInRoot.top
        val dp = app.activity.resources.displayMetrics.density
        // Wheel centre: the HEX top minus a 20 dp gap, the 100 dp preview, another 20 dp gap and
        // 125 dp (half of the 250 dp wheel). At xxhdpi density 3 that is 265 × 3 = 795 px above
        // the HEX text, at mid screen width.
        val centre = Offset(app.activity.resources.displayMetrics.widthPixels / 2f, hexTop - (20 + 100 + 20 + 125) * dp)
        // Dragging straight down from the centre to 4/5 of the radius: hue 90°, saturation 80%.
        app.onAllNodes(isRoot())[0].performTouchInput { down(centre); moveTo(centre + Offset(0f, 50 * dp)); moveTo(centre + Offset(0f, 100 * dp)); up() }
        app.waitForText("HSV: (90°, 80%, 100%)")
        openLink("quatator://router/home")
        app.waitForRoute("main")
        // A link to no page leaves the app where it is.
        openLink("quatator://router/NoSuchPage")
        // The route must still be main after the link to an unknown route.
        app.waitForRoute("main")
    }

    @Test
    fun resetPasswordStepsByLink() {
        app.passConsent()
        openLink("quatator://router/ResetPwdScreen")
        app.waitForText("忘记密码")
        // Editable nodes in semantics order: index 0 gets the phone number and index 1 a six-digit
        // code.
        val fields = app.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("13800000041")
        fields[1].performTextInput("123456")
        // The last node with the Button role is taken as the step's submit button.
        app.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast().performClick()
        app.waitForRoute("ResetPwdScreenPage2")
        app.waitForText("重置密码")
        app.waitForText("确认修改")
    }
}
