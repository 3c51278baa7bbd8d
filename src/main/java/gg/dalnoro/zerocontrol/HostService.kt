package gg.dalnoro.zerocontrol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.IBinder
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

// Shares the screen while remote control is allowed: a foreground service that captures the screen
// into the video track that Engine sends to each controller.
class HostService : Service() {
    private var capturer: ScreenCapturerAndroid? = null
    private var source: VideoSource? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA) ?: return START_NOT_STICKY
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Remote control", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Zero Control").setContentText("This screen is shared for remote control.")
            .build()
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        if (capturer != null) return START_NOT_STICKY
        val video = Engine.factory.createVideoSource(true)
        val metrics = resources.displayMetrics
        capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {}).apply {
            initialize(SurfaceTextureHelper.create("capture", Engine.egl.eglBaseContext), this@HostService,
                video.capturerObserver)
            startCapture(metrics.widthPixels, metrics.heightPixels, 30)
        }
        source = video
        Engine.host(Engine.factory.createVideoTrack("screen", video))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Engine.host(null)
        capturer?.stopCapture()
        capturer?.dispose()
        source?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_DATA = "data"
        private const val CHANNEL = "host"

        // data: the screen-capture consent that the system returned.
        fun start(context: Context, data: Intent) {
            context.startForegroundService(Intent(context, HostService::class.java).putExtra(EXTRA_DATA, data))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HostService::class.java))
        }
    }
}
