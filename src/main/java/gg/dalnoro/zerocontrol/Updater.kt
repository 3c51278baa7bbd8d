package gg.dalnoro.zerocontrol

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// The in-app updater: releases are published as a latest.json feed (BuildConfig), with a
// mirror as the fallback. When the published versionCode exceeds this build's it downloads the
// APK (verifying SHA-256) and hands it to the system installer.
object Updater {
    /**
     * Callbacks from the worker threads are posted here so the Compose state is only written on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()

    /**
     * Set only on the main thread; while true, check and installAddon return at once, so one check
     * or install runs at a time.
     */
    var busy by mutableStateOf(false)
        private set
    var status by mutableStateOf("")
        private set

    // manual: true = the user asked for the check (always gives feedback)
    fun check(context: Context, manual: Boolean) {
        if (busy) return
        busy = true
        if (manual) status = "Checking for updates…"
        val app = context.applicationContext
        Thread {
            // Any exception from the feed, download or install becomes the failure branch instead
            // of escaping the thread.
            val result = runCatching { run(app) }
            main.post {
                busy = false
                status = result.fold(
                    onSuccess = { it },
                    onFailure = { if (manual) "Could not check for updates: ${it.message}" else "" },
                )
            }
        }.start()
    }

    private fun fetch(url: String): JSONObject = client.newCall(Request.Builder().url(url).build())
        .execute()
        .use {
            // A non-2xx reply throws, so feed() falls back to the mirror.
            if (!it.isSuccessful) throw IOException("server returned ${it.code}")
            JSONObject(it.body.string())
        }

    // The primary feed, then the mirror; the system properties zerocontrol.feed and
    // zerocontrol.feed.fallback, when set, point them elsewhere (a feed on this machine).
    private fun feed(): JSONObject =
        runCatching { fetch(System.getProperty("zerocontrol.feed") ?: BuildConfig.UPDATE_FEED) }
            .getOrElse { fetch(System.getProperty("zerocontrol.feed.fallback") ?: BuildConfig.UPDATE_FEED_FALLBACK) }

    // The server address the feed advertises, or null when the feed does not give a ws:// or wss:// one.
    fun advertisedServer(): String? =
        runCatching { feed().optString("server") }
            .getOrNull()
            ?.takeIf { it.startsWith("ws://") || it.startsWith("wss://") }

    // The optional input add-on, downloaded and installed like any update.
    fun installAddon(context: Context) {
        if (busy) return
        busy = true
        status = "Downloading the input add-on…"
        val app = context.applicationContext
        Thread {
            val result = runCatching {
                // A feed without the add-on entry is reported to the user as a failure.
                val asset = feed().optJSONObject("android_input") ?: throw IOException("the add-on is not published yet")
                install(app, download(app, asset, "input.apk"), "gg.dalnoro.zerocontrol.input")
            }
            main.post {
                busy = false
                status = result.fold(
                    onSuccess = { "Installing the input add-on…" },
                    onFailure = { "Could not install the add-on: ${it.message}" },
                )
            }
        }.start()
    }

    // Downloads an asset to cache/updates, verifying the SHA-256 the feed published.
    private fun download(app: Context, asset: JSONObject, file: String): File {
        val apk = File(app.cacheDir, "updates/$file")
        apk.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        // The hash is computed over the same bytes that are written, so the file is never read
        // twice.
        client.newCall(Request.Builder().url(asset.getString("url")).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("download failed (${response.code})")
            response.body.byteStream().use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
        // a corrupted download never reaches the installer
        if (!Crypto.sha256Hex(digest.digest()).equals(asset.optString("sha256").trim(), ignoreCase = true)) {
            apk.delete()
            throw IOException("the download was corrupted")
        }
        return apk
    }

    private fun run(app: Context): String {
        val root = feed()

        // an installed input add-on is kept current; its failures are ignored
        root.optJSONObject("android_input")?.let { asset ->
            val installed = InputBridge.installedVersion()
            // Only an add-on already installed is updated; a null version means it is absent and
            // nothing happens.
            if (installed != null && asset.optLong("versionCode") > installed) {
                // Add-on failures are swallowed so they never block the app's own update.
                runCatching { install(app, download(app, asset, "input.apk"), "gg.dalnoro.zerocontrol.input") }
            }
        }

        val asset = root.optJSONObject("android") ?: return "Up to date"
        if (asset.optInt("versionCode") <= BuildConfig.VERSION_CODE) return "Up to date"
        val version = root.optString("version")
        // Posted because run executes on the worker thread.
        main.post { status = "Downloading $version…" }
        val apk = download(app, asset, "update.apk")
        install(app, apk, app.packageName)
        return "Installing $version…"
    }

    // Stages the APK with PackageInstaller, asking for no user action where the system allows it.
    private fun install(context: Context, apk: File, target: String) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session is scoped to the target package, so the APK must carry that package name.
        params.setAppPackageName(target)
        params.setSize(apk.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ may install without a prompt only when this app already owns the target
            // package.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ asks to become the update owner so later installs can go through without
            // a prompt.
            params.setRequestUpdateOwnership(true)
        }
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // The bytes are flushed to storage before commit so the installer reads the
                // complete file.
                session.fsync(out)
            }
            // The session id is the request code, so each session gets its own PendingIntent;
            // FLAG_MUTABLE lets the system add the result extras.
            val intent = PendingIntent.getBroadcast(
                context,
                id,
                Intent(context, InstallResultReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(intent.intentSender)
        }
    }
}
