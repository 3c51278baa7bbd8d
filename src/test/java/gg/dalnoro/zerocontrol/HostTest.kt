package gg.dalnoro.zerocontrol

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.nio.ByteBuffer
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.test.core.content.pm.PackageInfoBuilder
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.SessionDescription

// This app is controlled by a device that the test plays through the relay.
@RunWith(RobolectricTestRunner::class)
class HostTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    private fun inputsToAddOn() = shadowOf(context as Application).broadcastIntents
        .filter { it.`package` == "gg.dalnoro.zerocontrol.input" }.map { it.getStringExtra("event") }

    @Test
    fun allowsRemoteControlToAControllerWithThePassword() {
        val relay = startRelay()
        val feed = MockWebServer().apply { repeat(2) { enqueue(MockResponse(200, Headers.headersOf(), "{}")) }; start() }
        System.setProperty("zerocontrol.feed", feed.url("/latest.json").toString())
        val scenario = launch(relay)
        rule.await("Ready")
        val app = (Engine.signal as Signal.Online).id
        val controller = Peer(relay, rule)
        controller.send(app, JSONObject().put("t", "connect"))
        assertEquals("That device does not allow remote control.", controller.next("bye").getString("why"))

        // The switch asks for notifications, then for screen capture, whose consent starts HostService.
        rule.onNode(isToggleable()).tap()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.waitForIdle()
        scenario.onActivity {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        }
        val started = shadowOf(context as Application).nextStartedService
        val service = Robolectric.buildService(HostService::class.java, started).create().startCommand(0, 1)
        rule.await("Password")
        val first = Engine.password
        rule.onNodeWithText("New").tap()
        rule.await(Engine.password)
        assertNotEquals(first, Engine.password)

        // Without the add-on, the hint offers to install it; the feed does not publish it yet.
        rule.onNodeWithText("Install remote input").tap()
        rule.await("Could not install the add-on: the add-on is not published yet")

        controller.send(app, JSONObject().put("t", "connect"))
        assertFalse(controller.next("password").getBoolean("retry"))
        controller.send(app, JSONObject().put("t", "auth").put("pw", "wrong"))
        assertEquals(true, controller.next("password").getBoolean("retry"))
        controller.send(app, JSONObject().put("t", "auth").put("pw", Engine.password))
        val offer = controller.next("offer")
        assertEquals("android", offer.getString("platform"))
        val link = TestLink()
        link.pc.setRemoteDescription(link, SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")))
        link.pc.createAnswer(link, MediaConstraints())
        controller.send(app, JSONObject().put("t", "answer").put("sdp", link.sdp!!.description))
        val ice = controller.next("ice")
        link.pc.addIceCandidate(IceCandidate(ice.getString("mid"), ice.getInt("index"), ice.getString("sdp")))
        rule.await("Being controlled right now")
        rule.until { link.track != null && link.channel != null }
        var frame = ""
        link.track!!.addSink { frame = "${it.rotatedWidth}x${it.rotatedHeight}" }
        val metrics = context.resources.displayMetrics
        rule.until { frame == "${metrics.widthPixels}x${metrics.heightPixels}" }

        // Present but switched off: the hint opens the Accessibility settings.
        shadowOf(context.packageManager).installPackage(
            PackageInfoBuilder.newBuilder().setPackageName("gg.dalnoro.zerocontrol.input").build())
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Open Accessibility settings").tap()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(context as Application).nextStartedActivity.action)

        // A click goes to the add-on while its service is on, and is dropped while it is off.
        fun click(x: Double) = link.channel!!.send(DataChannel.Buffer(ByteBuffer.wrap(
            JSONObject().put("t", "click").put("x", x).put("y", 0.5).put("b", 0).toString().toByteArray()), false))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "gg.dalnoro.zerocontrol.input/gg.dalnoro.zerocontrol.input.InputService")
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        click(0.25)
        rule.until { inputsToAddOn().isNotEmpty() }
        assertEquals("""{"t":"click","x":0.25,"y":0.5,"b":0}""", inputsToAddOn().single())
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        click(0.75)
        Thread.sleep(300)
        rule.waitForIdle()
        assertEquals(1, inputsToAddOn().size)

        // The switch off stops HostService, which ends the session.
        rule.onNode(isToggleable()).tap()
        assertEquals(started.component, shadowOf(context as Application).nextStoppedService.component)
        service.destroy()
        assertEquals("The session was ended.", controller.next("bye").getString("why"))
        rule.await("Turn this on")
        assertFalse(Engine.hosting)
        System.setProperty("zerocontrol.feed", System.getProperty("zerocontrol.feed.fallback"))
        feed.close()
    }
}
