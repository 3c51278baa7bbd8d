package gg.dalnoro.zerocontrol

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's start, left out of the default test run: MainActivity launched in Robolectric, with
// the server given as -Dserver written to the app's settings (without it, the feed's "server" is
// used), printing the screen once it is online and the start's update check is done.
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        launch(System.getProperty("server").orEmpty())
        rule.waitUntil(60_000) { rule.waitForIdle(); Engine.signal is Signal.Online && !Updater.busy }
        println(rule.onRoot().printToString(Int.MAX_VALUE))
    }
}
