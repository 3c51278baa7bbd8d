// Stand-in for the Android WebRTC library (org.webrtc), whose engine is native Android code that
// cannot load in the JVM. It has the real library's class names and signatures for the members
// that the app calls, and the abstract methods of the interfaces that the app implements. Two
// PeerConnections reach each other over a loopback TCP connection: the offerer listens and gives
// its address as its one ICE candidate, the answerer connects to the candidate it is handed.
// Data-channel messages cross as they are; a video frame crosses as its size.
package org.webrtc

import android.content.Intent
import android.media.projection.MediaProjection
import android.view.SurfaceView
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}

/** Here a frame is only its size. */
class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

fun interface CapturerObserver {
    fun onFrameCaptured(frame: VideoFrame)
}

open class MediaStreamTrack(private val id: String) {
    fun id() = id
}

class VideoTrack(id: String) : MediaStreamTrack(id) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }

    internal fun deliver(frame: VideoFrame) = sinks.forEach { it.onFrame(frame) }
}

class VideoSource {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()
    val capturerObserver = CapturerObserver { frame -> tracks.forEach { it.deliver(frame) } }

    fun dispose() = tracks.clear()
}

class MediaStream
class MediaConstraints
class RtpSender
class RtpReceiver(private val track: MediaStreamTrack) {
    fun track() = track
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(eglContext: EglBase.Context, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(eglContext: EglBase.Context) : VideoDecoderFactory

class SurfaceTextureHelper private constructor() {
    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context) = SurfaceTextureHelper()
    }
}

/** A screen can't be captured here: it gives frames of the asked size, framerate times a second. */
class ScreenCapturerAndroid(mediaProjectionPermissionResultData: Intent, mediaProjectionCallback: MediaProjection.Callback) {
    private var observer: CapturerObserver? = null
    @Volatile private var running = false

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: android.content.Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        running = true
        thread(isDaemon = true) {
            while (running) {
                observer?.onFrameCaptured(VideoFrame(width, height))
                Thread.sleep(1000L / framerate)
            }
        }
    }

    fun stopCapture() {
        running = false
    }

    fun dispose() {}
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class DataChannel internal constructor(private val label: String, private val connection: PeerConnection) {
    class Init
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile internal var observer: Observer? = null

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun send(buffer: Buffer): Boolean = connection.write(if (buffer.binary) 'b' else 'm', label,
        ByteArray(buffer.data.remaining()).also { buffer.data.get(it) })
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: android.content.Context) = Builder()
        }
    }

    class Builder {
        fun setVideoEncoderFactory(videoEncoderFactory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(videoDecoderFactory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration is ignored and a connection is always returned, unlike the real library,
     * which uses the ICE servers and gives null when creation fails.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id).also { source.tracks += it }

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    // Never reported here; they exist for the Observer's signatures.
    enum class SignalingState
    enum class IceConnectionState
    enum class IceGatheringState

    class IceServer
    class RTCConfiguration(iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}
    }

    private val channels = ConcurrentHashMap<String, DataChannel>()
    private val sinks = CopyOnWriteArrayList<Pair<VideoTrack, VideoSink>>()
    private var remote: VideoTrack? = null
    private var listener: ServerSocket? = null
    private var socket: Socket? = null
    private var out: DataOutputStream? = null

    /**
     * The offer is returned at once as fixed text, unlike the real library, which builds a real
     * SDP and answers on its own thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, "loopback"))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, "loopback"))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (sdp.type == SessionDescription.Type.OFFER) {
            val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            listener = server
            thread(isDaemon = true) {
                this.observer.onIceCandidate(IceCandidate("0", 0,
                    "candidate:1 1 tcp 1 ${server.inetAddress.hostAddress} ${server.localPort} typ host"))
                runCatching { attach(server.accept()) }
            }
        }
        observer.onSetSuccess()
    }

    /**
     * The description is never read, unlike the real library, which parses and applies it.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = observer.onSetSuccess()

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val part = candidate.sdp.split(" ")
        thread(isDaemon = true) { runCatching { attach(Socket(part[4], part[5].toInt())) } }
        return true
    }

    @Synchronized
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val video = track as VideoTrack
        val sink = VideoSink { write('f', video.id(), "${it.rotatedWidth}x${it.rotatedHeight}".toByteArray()) }
        sinks += video to sink
        video.addSink(sink)
        write('t', video.id(), ByteArray(0))
        return RtpSender()
    }

    @Synchronized
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label, this).also { channels[label] = it; write('c', label, ByteArray(0)) }

    fun dispose() {
        sinks.forEach { (track, sink) -> track.removeSink(sink) }
        runCatching { listener?.close() }
        runCatching { socket?.close() }
    }

    // What was added before the two ends met is announced once they do.
    @Synchronized
    private fun attach(connected: Socket) {
        socket = connected
        out = DataOutputStream(connected.getOutputStream())
        sinks.forEach { write('t', it.first.id(), ByteArray(0)) }
        channels.keys.forEach { write('c', it, ByteArray(0)) }
        thread(isDaemon = true) { runCatching { read(DataInputStream(connected.getInputStream())) } }
    }

    @Synchronized
    internal fun write(kind: Char, name: String, body: ByteArray): Boolean = runCatching {
        val o = out!!
        o.writeByte(kind.code)
        o.writeUTF(name)
        o.writeInt(body.size)
        o.write(body)
        o.flush()
    }.isSuccess

    private fun read(input: DataInputStream) {
        while (true) {
            val kind = input.readByte().toInt().toChar()
            val name = input.readUTF()
            val body = ByteArray(input.readInt()).also { input.readFully(it) }
            when (kind) {
                'c' -> DataChannel(name, this).also { channels[name] = it; observer.onDataChannel(it) }
                'm', 'b' -> channels[name]?.observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(body), kind == 'b'))
                't' -> VideoTrack(name).also { remote = it; observer.onAddTrack(RtpReceiver(it), emptyArray()) }
                'f' -> String(body).split("x").let { (w, h) -> remote?.deliver(VideoFrame(w.toInt(), h.toInt())) }
            }
        }
    }
}

class RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }

    enum class ScalingType { SCALE_ASPECT_FIT }
}

/** Draws nothing: it reports the first frame and each new frame size, as the real renderer does. */
class SurfaceViewRenderer(context: android.content.Context) : SurfaceView(context), VideoSink {
    private var events: RendererCommon.RendererEvents? = null
    private var frameSize: Pair<Int, Int>? = null

    fun init(sharedContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents) {
        events = rendererEvents
    }

    /**
     * This is ignored, unlike the real renderer, which scales the video with it.
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun release() {
        events = null
    }

    override fun onFrame(frame: VideoFrame) {
        val size = frame.rotatedWidth to frame.rotatedHeight
        if (size == frameSize) return
        if (frameSize == null) events?.onFirstFrameRendered()
        frameSize = size
        events?.onFrameResolutionChanged(size.first, size.second, 0)
    }
}
