package gg.dalnoro.zerocontrol

import android.content.Intent
import android.media.projection.MediaProjection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.centerLeft
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper

// This app controls a device that the test plays through the relay.
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun enter(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("CONNECT").performClick()
    }

    @Test
    fun controlsAnotherDeviceFromPartnerIdToDisconnect() {
        // The app signals through this local relay, which hands each client an ID.
        val relay = startRelay()
        launch(relay)
        rule.await("Ready")
        val host = Peer(relay, rule)
        enter(host.id)
        rule.await("CANCEL")
        // The relay stamps "from" with the sender's ID, which is the app's ID here.
        val app = host.next("connect").getString("from")
        // retry false asks for the password the first time; retry true reports that the last one
        // was wrong.
        host.send(app, JSONObject().put("t", "password").put("retry", false))
        rule.await("Enter the password shown on that device.")
        enter("wrong")
        assertEquals("wrong", host.next("auth").getString("pw"))
        host.send(app, JSONObject().put("t", "password").put("retry", true))
        rule.await("Wrong password, try again.")
        enter("424242")
        assertEquals("424242", host.next("auth").getString("pw"))

        // The played host offers its screen (720x1600) and the input channel.
        val link = TestLink()
        val source = link.factory.createVideoSource(true)
        link.pc.addTrack(link.factory.createVideoTrack("screen", source), listOf("screen"))
        link.pc.createDataChannel("input", DataChannel.Init()).registerObserver(link)
        // link.sdp is read on the next line, so the offer must already be there when createOffer
        // returns.
        link.pc.createOffer(link, MediaConstraints())
        host.send(app, JSONObject().put("t", "offer").put("sdp", link.sdp!!.description)
            .put("name", "Test Tablet").put("platform", "android"))
        // The listener's address only arrives as an ICE candidate from another thread.
        rule.until { link.candidates.isNotEmpty() }
        host.send(app, link.ice(link.candidates[0]))
        val capturer = ScreenCapturerAndroid(Intent(), object : MediaProjection.Callback() {})
        capturer.initialize(SurfaceTextureHelper.create("test", EglBase.create().eglBaseContext), context,
            source.capturerObserver)
        // A portrait 720x1600 frame leaves bars at the sides, so a tap on the left edge hits a
        // bar.
        capturer.startCapture(720, 1600, 30)
        rule.await("Test Tablet")
        assertEquals("answer", host.next("answer").getString("t"))
        rule.until { Engine.remoteTrack != null }
        Thread.sleep(300)

        // A tap at the middle lands at the middle of the video; one on the letterbox bar at its edge.
        rule.onRoot().performTouchInput { click(center) }
        rule.until { link.messages.size == 1 }
        assertEquals("click", link.messages[0].getString("t"))
        // The tolerance allows the tap to land a pixel or so off the exact middle.
        assertEquals(0.5, link.messages[0].getDouble("x"), 0.01)
        rule.onRoot().performTouchInput { click(centerLeft) }
        rule.until { link.messages.size == 2 }
        // A tap on the bar is clamped to the video's edge exactly, so no tolerance is allowed.
        assertEquals(0.0, link.messages[1].getDouble("x"), 0.0)
        // A finger held with jitter below touch slop is still a long press 600 ms after its down.
        rule.onRoot().performTouchInput {
            down(center)
            // 8 steps of 100 ms give 800 ms held and 8 px of drift in all; this must yield two
            // messages, the first with b = 2.
            repeat(8) { advanceEventTime(100); moveBy(Offset(1f, 0f)) }
            up()
        }
        rule.until { link.messages.size == 4 }
        assertEquals(2, link.messages[2].getInt("b"))

        rule.onNodeWithText("Keys").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("hi")
        rule.onNode(hasSetTextAction()).performImeAction()
        // One IME action sends the text and then an Enter down and up, three messages in all.
        rule.until { link.messages.size == 7 }
        assertEquals("""{"t":"text","s":"hi"}""", link.messages[4].toString())
        assertEquals("""{"t":"kd","code":"Enter"}""", link.messages[5].toString())
        assertEquals("""{"t":"ku","code":"Enter"}""", link.messages[6].toString())

        rule.onNodeWithText("Disconnect").performClick()
        rule.await("CONTROL ANOTHER DEVICE")
        // Disconnect must reach the host as a "bye".
        host.next("bye")
        capturer.stopCapture()
    }

    @Test
    fun anIdThatNobodyHoldsLeavesANoticeThatOkClears() {
        launch(startRelay())
        rule.await("Ready")
        // The relay answers an ID that nobody holds with a "bye" whose "why" is the text the app
        // shows.
        enter("123 456 789")
        rule.await("That device is offline.")
        rule.onNodeWithText("OK").performClick()
        // OK must clear both the notice and the viewer state.
        rule.until { Engine.notice == null && Engine.viewer == Viewer.None }
    }
}
