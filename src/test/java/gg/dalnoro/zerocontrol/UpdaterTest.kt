package gg.dalnoro.zerocontrol

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.content.pm.PackageInfoBuilder
import java.io.File
import java.security.MessageDigest
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The update feed and the APK served on this machine by MockWebServer.
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val apk = "not really an APK".toByteArray()
    /**
     * The server starts when the test object is built, so its URL exists before serve writes it
     * into the feed properties.
     */
    private val server = MockWebServer().apply { start() }

    private fun serve(feed: String, mirror: String = "{}") {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.url.encodedPath) {
                "/latest.json" -> MockResponse(if (feed.isEmpty()) 500 else 200, Headers.headersOf(), feed)
                "/mirror.json" -> MockResponse(200, Headers.headersOf(), mirror)
                else -> MockResponse(200, Headers.headersOf(), String(apk))
            }
        }
        // No test clicks before its first await, so the check made at launch reads these
        // properties; they must be set before launch.
        System.setProperty("zerocontrol.feed", server.url("/latest.json").toString())
        System.setProperty("zerocontrol.feed.fallback", server.url("/mirror.json").toString())
        launch("")
    }

    /**
     * versionCode 4 is above the add-on's installed 1, and both entries point to the same APK and
     * digest.
     */
    private fun release(sha256: String): String {
        val asset = """{"versionCode":4,"url":"${server.url("/app.apk")}","sha256":"$sha256"}"""
        return """{"version":"0.2.0","android":$asset,"android_input":$asset}"""
    }

    @After
    fun restore() {
        // Both feeds are moved off this server before it closes, so a later test's launch never
        // reaches the closed server.
        System.setProperty("zerocontrol.feed", "http://localhost:9/latest.json")
        System.setProperty("zerocontrol.feed.fallback", "http://localhost:9/latest.json")
        server.close()
    }

    @Test
    fun aNewerVersionAndTheInstalledAddOnsUpdateAreStagedAndTheInstallerAsksTheUser() {
        // An installed add-on at versionCode 1 is what makes the app stage its update alongside
        // its own.
        shadowOf(context.packageManager).installPackage(PackageInfoBuilder.newBuilder()
            .setPackageName("gg.dalnoro.zerocontrol.input").build().apply { longVersionCode = 1 })
        // The digest of the served bytes, so the download passes verification.
        serve(release(Crypto.sha256Hex(MessageDigest.getInstance("SHA-256").digest(apk))))
        rule.await("Installing 0.2.0…")
        // The add-on is kept current by a check that runs once the app has looked at it.
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        rule.until { !Updater.busy }
        assertArrayEquals(apk, File(context.cacheDir, "updates/update.apk").readBytes())
        val sessions = context.packageManager.packageInstaller.mySessions
        assertTrue(sessions.any { it.appPackageName == "gg.dalnoro.zerocontrol.input" })
        // The app's own session is expected to be created after the add-on's.
        val session = sessions.last()
        assertEquals("gg.dalnoro.zerocontrol", session.appPackageName)

        // The system's answers reach InstallResultReceiver through the session's PendingIntent.
        fun answer(status: Int, extra: Intent) = PendingIntent.getBroadcast(context, session.sessionId,
            Intent(context, InstallResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(context, 0, extra.putExtra(PackageInstaller.EXTRA_STATUS, status))
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION carries the system's confirm screen in EXTRA_INTENT; the
        // receiver must start it with FLAG_ACTIVITY_NEW_TASK because it has no activity.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirm))
        rule.waitForIdle()
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        answer(PackageInstaller.STATUS_FAILURE, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_TEST"))
        rule.await("Could not install: INSTALL_FAILED_TEST")
    }

    @Test
    fun aCorruptDownloadIsRefused() {
        // "00" never equals a 64-digit SHA-256 hex string, so every download is refused.
        serve(release("00"))
        // The click waits for the launch check to end so that it starts a check of its own.
        rule.until { !Updater.busy }
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        rule.await("Could not check for updates: the download was corrupted")
    }

    @Test
    fun aFailingPrimaryIsAnsweredByTheMirrorAndAnUnreachableFeedIsReported() {
        serve("", """{"version":"0.1.2","android":{"versionCode":3}}""")
        rule.await("Up to date")
        // With the server gone, neither the primary nor the mirror can be reached.
        server.close()
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        rule.await("Could not check for updates: Failed to connect")
    }
}
