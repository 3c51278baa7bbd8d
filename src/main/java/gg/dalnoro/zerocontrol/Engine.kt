package gg.dalnoro.zerocontrol

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.security.SecureRandom
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

// The connection to the signaling server, which gives this phone its ID and relays the messages
// that set up a session, and both sides of a session: the viewer (this phone controls another
// device) and the host (another device controls this phone). Its state is Compose state, written
// on the main thread only: callbacks from other threads are posted there, as in Updater.
object Engine {
    private const val RETRY_MS = 3000L
    private const val NO_SERVER = "No server known yet"
    private const val ENDED = "The session was ended."
    private const val REFUSED = "That device does not allow remote control."

    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    private val random = SecureRandom()
    private lateinit var app: Context
    private var socket: WebSocket? = null
    // Each connect bumps it, so the lookup or retry of an earlier one does nothing.
    private var attempt = 0
    // The device that the viewer dials or sees, and its peer connection once the host offers one.
    private var partner: String? = null
    private var link: Link? = null
    // The controllers of this phone, by ID, and the screen that they are sent while hosting.
    private val links = HashMap<String, Link>()
    private var screen: VideoTrack? = null

    var signal: Signal by mutableStateOf(Signal.Connecting)
        private set
    var viewer: Viewer by mutableStateOf(Viewer.None)
        private set
    var notice: String? by mutableStateOf(null)
    // The user's own server, kept across starts; empty means the official one.
    var server by mutableStateOf("")
        private set
    var serverLabel by mutableStateOf(NO_SERVER)
        private set
    var hosting by mutableStateOf(false)
        private set
    var password by mutableStateOf(code())
        private set
    var controllers by mutableIntStateOf(0)
        private set
    var remoteTrack: VideoTrack? by mutableStateOf(null)
        private set

    val egl: EglBase by lazy { EglBase.create() }
    internal val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    // MainActivity calls it on each start; it connects once for each application.
    fun start(context: Context) {
        if (::app.isInitialized && app === context.applicationContext) return
        app = context.applicationContext
        server = prefs().getString("server", "")!!
        connect()
    }

    private fun prefs() = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun changeServer(s: String) {
        server = s.trim()
        prefs().edit().putString("server", server).apply()
        connect()
    }

    private fun connect() {
        socket?.cancel()
        socket = null
        val mine = ++attempt
        signal = Signal.Connecting
        val own = server
        Thread {
            // Without a server of the user's own, the official one is the one that the update feed
            // advertises.
            val url = own.ifEmpty { Updater.advertisedServer().orEmpty() }
            val request = runCatching { Request.Builder().url(url).build() }
            main.post {
                if (mine != attempt) return@post
                serverLabel = url.ifEmpty { NO_SERVER }
                request.fold(
                    onSuccess = { socket = client.newWebSocket(it, Listener) },
                    onFailure = { lost(if (url.isEmpty()) "" else "${it.message}") },
                )
            }
        }.start()
    }

    // The connection failed or ended (why is empty while no server is known); it is tried again
    // after a pause.
    private fun lost(why: String) {
        socket = null
        signal = Signal.Offline(why)
        val mine = attempt
        Thread {
            Thread.sleep(RETRY_MS)
            main.post { if (mine == attempt) connect() }
        }.start()
    }

    private object Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            main.post { if (webSocket === socket) receive(JSONObject(text)) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            main.post { if (webSocket === socket) lost("the server closed the connection") }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            main.post { if (webSocket === socket) lost(t.message ?: t.javaClass.simpleName) }
        }
    }

    private fun send(to: String, message: JSONObject) {
        socket?.send(message.put("to", to).toString())
    }

    private fun bye(why: String) = JSONObject().put("t", "bye").put("why", why)

    private fun receive(m: JSONObject) {
        val from = m.optString("from")
        when (m.optString("t")) {
            "id" -> signal = Signal.Online(m.getString("id"))
            "password" -> if (from == partner) viewer = Viewer.NeedPassword(from, m.optBoolean("retry"))
            "offer" -> if (from == partner) {
                link = Link(from, null).also {
                    it.pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.OFFER, m.getString("sdp")))
                    it.pc.createAnswer(it, MediaConstraints())
                }
                viewer = Viewer.Live(from, m.optString("name"), m.optString("platform"))
            }
            "answer" -> links[from]?.let {
                it.pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, m.getString("sdp")))
            }
            "ice" -> (links[from] ?: link?.takeIf { from == partner })?.pc
                ?.addIceCandidate(IceCandidate(m.getString("mid"), m.getInt("index"), m.getString("sdp")))
            "bye" -> {
                links.remove(from)?.let { it.close(); controllers = links.size }
                if (from == partner) {
                    endViewer()
                    notice = m.optString("why")
                }
            }
            // A controller asks to connect (no pw yet) or gives the password.
            "connect", "auth" -> when {
                !hosting -> send(from, bye(REFUSED))
                m.has("pw") && m.getString("pw") == password -> {
                    links.put(from, Link(from, screen))?.close()
                    controllers = links.size
                }
                else -> send(from, JSONObject().put("t", "password").put("retry", m.has("pw")))
            }
        }
    }

    /* ---------- Viewer ---------- */

    fun connectTo(id: String) {
        val to = id.filter(Char::isDigit)
        partner = to
        viewer = Viewer.Connecting(to)
        send(to, JSONObject().put("t", "connect"))
    }

    fun submitPassword(pw: String) {
        val to = partner ?: return
        viewer = Viewer.Connecting(to)
        send(to, JSONObject().put("t", "auth").put("pw", pw))
    }

    fun sendInput(event: JSONObject) {
        link?.channel?.send(DataChannel.Buffer(ByteBuffer.wrap(event.toString().toByteArray()), false))
    }

    fun disconnect() {
        partner?.let { send(it, bye(ENDED)) }
        endViewer()
    }

    private fun endViewer() {
        link?.close()
        link = null
        partner = null
        remoteTrack = null
        viewer = Viewer.None
    }

    /* ---------- Host ---------- */

    fun newPassword() {
        password = code()
    }

    private fun code() = (1..6).joinToString("") { random.nextInt(10).toString() }

    // HostService hands in the screen's track when it starts, and null when it stops, which ends
    // every controller's session.
    internal fun host(track: VideoTrack?) {
        screen = track
        hosting = track != null
        if (track != null) return
        links.forEach { (id, l) -> send(id, bye(ENDED)); l.close() }
        links.clear()
        controllers = 0
    }

    // One peer connection. The host's (given the screen) sends the screen, opens the input channel
    // and offers; the viewer's answers and receives them.
    private class Link(val peer: String, screen: VideoTrack?) :
        PeerConnection.Observer, SdpObserver, DataChannel.Observer {
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
        @Volatile var channel: DataChannel? = null

        init {
            if (screen != null) {
                pc.addTrack(screen, listOf("screen"))
                channel = pc.createDataChannel("input", DataChannel.Init()).also { it.registerObserver(this) }
                pc.createOffer(this, MediaConstraints())
            }
        }

        fun close() = pc.dispose()

        override fun onCreateSuccess(sdp: SessionDescription) {
            main.post {
                pc.setLocalDescription(this, sdp)
                val m = JSONObject().put("t", sdp.type.name.lowercase()).put("sdp", sdp.description)
                if (sdp.type == SessionDescription.Type.OFFER) m.put("name", Build.MODEL).put("platform", "android")
                send(peer, m)
            }
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            main.post {
                send(peer, JSONObject().put("t", "ice").put("mid", candidate.sdpMid)
                    .put("index", candidate.sdpMLineIndex).put("sdp", candidate.sdp))
            }
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            main.post { if (link === this) remoteTrack = receiver.track() as VideoTrack }
        }

        override fun onDataChannel(dataChannel: DataChannel) {
            channel = dataChannel
        }

        // A controller's input event.
        override fun onMessage(buffer: DataChannel.Buffer) {
            val event = String(ByteArray(buffer.data.remaining()).also { buffer.data.get(it) })
            main.post { InputBridge.send(event) }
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
}
