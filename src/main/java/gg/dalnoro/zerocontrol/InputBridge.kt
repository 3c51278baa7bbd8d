package gg.dalnoro.zerocontrol

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// The optional input add-on: another app whose accessibility service performs a controller's taps
// and keys on this phone. Without it, or with its service off, a session is view-only.
object InputBridge {
    private const val PACKAGE = "gg.dalnoro.zerocontrol.input"
    private lateinit var app: Context

    var installed by mutableStateOf(false)
        private set
    var active by mutableStateOf(false)
        private set

    // Called when the user comes back to the app, who may have installed or switched on the add-on.
    fun refresh(context: Context) {
        app = context.applicationContext
        installed = installedVersion() != null
        active = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().contains("$PACKAGE/")
    }

    // The add-on's versionCode, or null when it is not installed.
    fun installedVersion(): Long? =
        runCatching { app.packageManager.getPackageInfo(PACKAGE, 0).longVersionCode }.getOrNull()

    // A controller's input event (JSON) goes to the add-on while its service is on, else it is dropped.
    fun send(event: String) {
        if (active) app.sendBroadcast(Intent("$PACKAGE.INPUT").setPackage(PACKAGE).putExtra("event", event))
    }
}
