package gg.dalnoro.zerocontrol

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import relay.Relay

// What the tests share: the relay from stubs/ on a free port, the app started against a server, and
// a device that a test plays through the relay with a peer connection of its own.

val context: Context get() = ApplicationProvider.getApplicationContext()

fun freePort() = ServerSocket(0).use { it.localPort }

fun startRelay(port: Int = freePort()): String {
    Relay(port).apply { isReuseAddr = true }.start()
    repeat(100) {
        if (runCatching { Socket("localhost", port).close() }.isSuccess) return "ws://localhost:$port"
        Thread.sleep(50)
    }
    error("the relay did not start")
}

// MainActivity started as a user starts it, with the server set in the app's settings.
fun launch(server: String): ActivityScenario<MainActivity> {
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server", server).commit()
    return ActivityScenario.launch(MainActivity::class.java)
}

// Waits while the app runs: its main looper is idled between checks.
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

fun ComposeTestRule.await(text: String) = until { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

class Peer(url: String, private val rule: ComposeTestRule) : WebSocketListener() {
    private val received = CopyOnWriteArrayList<JSONObject>()
    private val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)
    val id: String = next("id").getString("id")

    override fun onMessage(webSocket: WebSocket, text: String) {
        received += JSONObject(text)
    }

    fun send(to: String, message: JSONObject) = socket.send(message.put("to", to).toString())

    // The next message of type t, waited for while the app runs.
    fun next(t: String): JSONObject {
        rule.until { received.any { it.optString("t") == t } }
        return received.first { it.optString("t") == t }.also { received.remove(it) }
    }
}

// The played device's peer connection, which keeps what reaches it.
class TestLink : PeerConnection.Observer, SdpObserver, DataChannel.Observer {
    val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
    val candidates = CopyOnWriteArrayList<IceCandidate>()
    val messages = CopyOnWriteArrayList<JSONObject>()
    @Volatile var sdp: SessionDescription? = null
    @Volatile var channel: DataChannel? = null
    @Volatile var track: VideoTrack? = null

    fun ice(c: IceCandidate) = JSONObject().put("t", "ice").put("mid", c.sdpMid).put("index", c.sdpMLineIndex).put("sdp", c.sdp)

    override fun onCreateSuccess(sdp: SessionDescription) {
        this.sdp = sdp
        pc.setLocalDescription(this, sdp)
    }
    override fun onIceCandidate(candidate: IceCandidate) { candidates += candidate }
    override fun onDataChannel(dataChannel: DataChannel) { channel = dataChannel.also { it.registerObserver(this) } }
    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) { track = receiver.track() as VideoTrack }
    override fun onMessage(buffer: DataChannel.Buffer) {
        messages += JSONObject(String(ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }))
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
    override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onRenegotiationNeeded() {}
    override fun onBufferedAmountChange(previousAmount: Long) {}
    override fun onStateChange() {}
}
