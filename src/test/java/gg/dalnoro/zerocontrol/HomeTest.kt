package gg.dalnoro.zerocontrol

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun ownId() = (Engine.signal as Signal.Online).id

    @Test
    fun startsOnHomeOnlineWithTheGroupedIdThatCopyCopiesRaw() {
        launch(startRelay())
        rule.await("Ready")
        val id = ownId()
        rule.onNodeWithText(id.chunked(3).joinToString(" ")).assertExists()
        rule.onNodeWithText("Zero Control").assertExists()
        rule.onNodeWithText("CONTROL ANOTHER DEVICE").assertExists()
        rule.onNodeWithText("Version 0.1.2").assertExists()
        rule.onNodeWithText("Copy").performClick()
        assertEquals(id, context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun anUnreachableServerIsReported() {
        launch("ws://localhost:${freePort()}")
        rule.await("Cannot reach the server: Failed to connect")
        rule.onNodeWithText("Offline").assertExists()
    }

    @Test
    fun withoutItsOwnServerTheAppLooksUpTheOneThatTheFeedAdvertisesAndRetries() {
        val relay = startRelay()
        var feed = "{}"
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse(200, Headers.headersOf(), feed)
            }
            start()
        }
        System.setProperty("zerocontrol.feed", server.url("/latest.json").toString())
        try {
            launch("")
            rule.await("Looking up the server…")
            feed = """{"server":"$relay"}"""
            rule.await("Ready")
        } finally {
            System.setProperty("zerocontrol.feed", System.getProperty("zerocontrol.feed.fallback"))
            server.close()
        }
    }

    @Test
    fun applyInSettingsMovesTheAppToAnotherRelay() {
        val first = startRelay()
        val second = startRelay()
        launch(first)
        rule.await("Ready")
        val before = ownId()
        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.onNode(hasText(first) and !hasSetTextAction()).assertExists()
        rule.onNode(hasSetTextAction() and hasText(first)).performTextReplacement(" $second ")
        rule.onNodeWithText("Apply").performScrollTo().performClick()
        rule.until { Engine.signal is Signal.Online && ownId() != before }
        rule.onNode(hasText(second) and !hasSetTextAction()).assertExists()
        assertEquals(second, Engine.server)
    }
}
