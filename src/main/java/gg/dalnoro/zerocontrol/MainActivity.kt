/*
 * The activity starts Engine and an automatic update check, then renders Compose screens that read
 * shared state from Engine, InputBridge and Updater and call back into them. On Home, turning on
 * hosting runs a chain of launchers: notification permission on Android 13 and up, then
 * screen-capture consent, then HostService.start with the granted data. Session draws the remote
 * video track in a SurfaceViewRenderer. It turns touches and key buttons into small JSON messages
 * for Engine.sendInput, with coordinates normalised to the drawn video. Waiting and PasswordPrompt
 * are the steps before a session, and each leads to Engine.disconnect or Engine.submitPassword.
 */
package gg.dalnoro.zerocontrol

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Colours are ARGB literals with full alpha. The internal and public ones can be used from other
 * files in the module, while Danger is private to this screen code.
 */
internal val Accent = Color(0xFF00C896)
val Background = Color(0xFF0D1015)
internal val Card = Color(0xFF14181F)
internal val Muted = Color(0xFF8C94A0)
private val Danger = Color(0xFFEB5A5A)

/**
 * Engine.start runs before setContent, so the first composition happens only after it has
 * returned.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Engine.start(this)
        // Passing manual = false keeps this launch-time check apart from the Check for updates
        // button, which passes true.
        Updater.check(this, manual = false)
        setContent(content = ComposableSingletonsMainActivityKt.getApp())
    }

    // The add-on may have been installed or switched on while the user was away.
    override fun onResume() {
        super.onResume()
        // Home's Open Accessibility settings button leaves this activity, so coming back passes
        // through here and InputBridge's installed and active flags are read again.
        InputBridge.refresh(this)
    }
}

/**
 * Drops every non-digit and then groups into threes. For example "123-456-789" becomes "123 456
 * 789" and "12345" becomes "123 45". An id with no digits gives an empty string.
 */
private fun prettyId(id: String): String =
    id.filter(Char::isDigit).chunked(3).joinToString(" ")

/**
 * Used for both the device ID and the password. "Zero Control" is only the clip's label, and the
 * copied payload is text.
 */
private fun copy(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Zero Control", text))
}

/**
 * A rounded Card-coloured column that spaces its children 8 dp apart and holds each section of
 * Home.
 */
@Composable
private fun Panel(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Card, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * A small muted heading placed at the top of each Panel.
 */
@Composable
internal fun Caption(text: String) {
    Text(text, color = Muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp)
}

/* ---------- Home ---------- */

@Composable
fun Home() {
    val context = LocalContext.current
    // Copied into a local so that the is checks below can smart cast it to reach id and why, and
    // every branch in one composition sees the same value.
    val signal = Engine.signal
    // remember keeps the typed ID across recompositions but not across activity recreation.
    var dialId by remember { mutableStateOf("") }
    var showSettings by remember { mutableStateOf(false) }

    // Starts the host service with the granted screen-capture data.
    val captureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // On a cancelled or failed consent nothing starts. The switch stays off because its
            // checked state comes from Engine.hosting and not from the tap.
            result.data?.let { HostService.start(context, it) }
        }
    }
    // Asked first on Android 13+; screen capture is requested whether or not it is granted.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        val mgr = context.getSystemService(MediaProjectionManager::class.java)
        // The permission result is ignored, so a denied notification permission still moves on to
        // the capture request.
        captureLauncher.launch(mgr.createScreenCaptureIntent())
    }

    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Zero Control", fontSize = 24.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // Exhaustive over the three Signal cases and yields a dot colour and a label. The same
            // colour is used for the dot and for the status text.
            val (dot, status) = when (signal) {
                is Signal.Online -> Accent to "Ready"
                Signal.Connecting -> Muted to "Connecting…"
                is Signal.Offline -> Danger to "Offline"
            }
            Box(Modifier.size(8.dp).background(dot, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text(status, color = dot)
        }
        // An empty why is shown as still looking for a server. A non-empty one is shown as the
        // error text followed by Retrying.
        if (signal is Signal.Offline) {
            Text(
                if (signal.why.isEmpty())
                    "Looking up the server… If this stays, set one under Settings."
                else "Cannot reach the server: ${signal.why}. Retrying…",
                color = Muted, fontSize = 12.sp,
            )
        }
        // The banner shows while Engine.notice is non-null, and OK hides it by setting it back to
        // null.
        Engine.notice?.let {
            Row(
                Modifier.fillMaxWidth().background(Danger.copy(alpha = 0.16f), RoundedCornerShape(10.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(it, modifier = Modifier.weight(1f)); TextButton(onClick = { Engine.notice = null }) { Text("OK") }
            }
        }

        Panel {
            Caption("CONTROL ANOTHER DEVICE")
            // The filter keeps digits and spaces and then cuts to 12 characters. For example,
            // pasting "123-456-789-012" gives "123456789012", while "123 456 789 012" keeps only
            // "123 456 789 ".
            OutlinedTextField(
                value = dialId,
                onValueChange = { raw ->
                    dialId = raw.filter { it.isDigit() || it == ' ' }.take(12)
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Partner ID") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number, imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { Engine.connectTo(dialId) }),
            )
            // The button can only be pressed while the signal is Online.
            Button(onClick = { Engine.connectTo(dialId) }, enabled = signal is Signal.Online,
                modifier = Modifier.fillMaxWidth()) { Text("CONNECT") }
        }

        Panel {
            Caption("THIS PHONE")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the grouped ID, or placeholder dashes when there is no Online id. The Copy
                // button next to it copies the raw id, not the grouped text.
                Text(
                    if (signal is Signal.Online) prettyId(signal.id) else "— — —",
                    fontSize = 30.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f),
                )
                if (signal is Signal.Online) TextButton(onClick = { copy(context, signal.id) }) { Text("Copy") }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Allow remote control", modifier = Modifier.weight(1f))
                // The checked state is read from Engine.hosting. Turning it on only starts the
                // permission and consent chain, and turning it off stops HostService directly.
                Switch(checked = Engine.hosting, onCheckedChange = { on ->
                    if (!on) {
                        HostService.stop(context)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below API 33 there is no notification permission to ask for, so
                        // screen-capture consent is requested at once.
                        captureLauncher.launch(
                            context.getSystemService(MediaProjectionManager::class.java)
                                .createScreenCaptureIntent()
                        )
                    }
                })
            }
            if (Engine.hosting) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Password", color = Muted)
                    Spacer(Modifier.width(10.dp))
                    // The password is shown unmasked so it can be read out to the person
                    // connecting. New asks Engine to replace it.
                    Text(Engine.password, modifier = Modifier.weight(1f),
                        fontFamily = FontFamily.Monospace, fontSize = 18.sp)
                    TextButton(onClick = { copy(context, Engine.password) }) { Text("Copy") }
                    TextButton(onClick = { Engine.newPassword() }) { Text("New") }
                }
                // Shown only while Engine reports at least one controller.
                if (Engine.controllers > 0)
                    Text("Being controlled right now", color = Accent)

                // Without the accessibility input the host only shares its screen. The hint's last
                // sentence depends on whether the add-on is installed.
                if (!InputBridge.active) {
                    Text(
                        "The other side can see this screen but cannot tap or type. " +
                        "To allow that, " + if (InputBridge.installed)
                            "switch on \"Zero Control remote input\" in Accessibility settings."
                        else "install the Zero Control Input add-on, then switch it on " +
                            "in Accessibility settings.",
                        color = Muted, fontSize = 12.sp,
                    )
                    if (InputBridge.installed) {
                        OutlinedButton(onClick = {
                            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                        }) { Text("Open Accessibility settings") }
                    } else {
                        // Disabled while Updater.busy, the same flag that disables Check for
                        // updates.
                        OutlinedButton(onClick = { Updater.installAddon(context) },
                            enabled = !Updater.busy) { Text("Install remote input") }
                    }
                }
            } else {
                Text("Turn this on to share the screen and let someone with your ID and " +
                    "password control this phone.", color = Muted, fontSize = 12.sp)
            }
        }

        // A local toggle, so the settings panel starts hidden each time Home enters the
        // composition.
        TextButton(onClick = { showSettings = !showSettings }) {
            Text(if (showSettings) "Hide settings" else "Settings")
        }
        if (showSettings) Panel {
            // Renders the server settings composable taken from
            // ComposableSingletonsMainActivityKt, followed by the current server label.
            ComposableSingletonsMainActivityKt.getServerSettings()()
            Text(Engine.serverLabel, color = Muted, fontSize = 12.sp,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
            Text("Auto-discovered over the Nostr network. Normally you will never " +
                 "need to change or see this.",
                color = Muted, fontSize = 11.sp)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Version ${BuildConfig.VERSION_NAME}", color = Muted, fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            // manual = true marks a check the user asked for. Updater.status next to it shows its
            // text.
            TextButton(onClick = { Updater.check(context, manual = true) },
                enabled = !Updater.busy) { Text("Check for updates") }
            Text(Updater.status, color = Muted, fontSize = 12.sp)
        }
    }
}

/* ---------- Session ---------- */

private fun pointer(type: String, x: Float, y: Float, button: Int? = null): JSONObject =
    JSONObject().put("t", type).put("x", x.toDouble()).put("y", y.toDouble())
        .also { if (button != null) it.put("b", button) }

/**
 * Sends a key-down and then a key-up with the same code, which makes one full press. The remote
 * sees the press before the release.
 */
private fun key(code: String) {
    Engine.sendInput(JSONObject().put("t", "kd").put("code", code))
    Engine.sendInput(JSONObject().put("t", "ku").put("code", code))
}

/**
 * Full-screen remote view with a toolbar, the video area, a touch layer over it and an optional
 * key panel. Back and Disconnect both end the session.
 */
@Composable
fun Session(state: Viewer.Live) {
    val context = LocalContext.current
    // boxSize and videoSize feed the touch mapping. Both start at Zero, so touches are ignored
    // until the layout is measured and the first frame size is known.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    var videoSize by remember { mutableStateOf(IntSize.Zero) }
    var showKeyboard by remember { mutableStateOf(false) }
    // Read once per composition. A null track shows the waiting text instead of a renderer.
    val track = Engine.remoteTrack

    BackHandler { Engine.disconnect() }

    // Keep the screen on while the session is shown.
    DisposableEffect(Unit) {
        // Casts the composition's context to the activity to reach its window. onDispose clears
        // the flag, so leaving the session lets the screen sleep again.
        val window = (context as ComponentActivity).window
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black)
            .systemBarsPadding().imePadding(), verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.fillMaxWidth().background(Card).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(state.name, fontWeight = FontWeight.SemiBold, maxLines = 1,
                modifier = Modifier.weight(1f))
            // The navigation buttons are shown only when the platform string is exactly "android".
            // Each sends an "act" message naming the action.
            if (state.platform == "android") {
                // System navigation actions for Android hosts.
                listOf("Back" to "back", "Home" to "home", "Apps" to "recents").forEach { (label, target) ->
                    TextButton(
                        onClick = { Engine.sendInput(JSONObject().put("t", "act").put("a", target)) },
                    ) { Text(label) }
                }
            }
            TextButton(onClick = { showKeyboard = !showKeyboard }) { Text("Keys") }
            TextButton(
                onClick = { Engine.disconnect() },
                colors = ButtonDefaults.textButtonColors(contentColor = Danger),
            ) { Text("Disconnect") }
        }

        Box(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .onSizeChanged { boxSize = it },
        ) {
            // Render the remote video track.
            if (track != null) {
                // The factory runs once when the view is created, and it initialises the renderer
                // on Engine's shared EGL context. The events callback reports frame size changes
                // into videoSize, which restarts the touch mapping. The rotation argument r is not
                // used.
                AndroidView(
                    factory = { ctx ->
                        SurfaceViewRenderer(ctx).apply {
                            init(Engine.egl.eglBaseContext, object : RendererCommon.RendererEvents {
                                override fun onFirstFrameRendered() {}
                                override fun onFrameResolutionChanged(w: Int, h: Int, r: Int) {
                                    videoSize = IntSize(w, h)
                                }
                            })
                            // The aspect-fit scaling here matches the min-scale letterbox maths in
                            // the touch layer, so normalised touches land on the same pixels that
                            // are drawn.
                            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                            setEnableHardwareScaler(true)
                            // Attaches the renderer as a sink of the remote track. In onRelease
                            // the sink is removed inside runCatching so that any exception there
                            // still lets renderer.release run.
                            track.addSink(this)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { renderer ->
                        runCatching { track.removeSink(renderer) }
                        renderer.release()
                    },
                )
            } else {
                Text("Waiting for the remote screen…", color = Muted,
                    modifier = Modifier.align(Alignment.Center))
            }

            // Capture raw touches and forward them as normalised pointer events,
            // mapped into the rect the video is drawn in.
            Box(
                Modifier.fillMaxSize()
                    .pointerInput(videoSize, boxSize) {
                        // pointerInput is keyed on both sizes, so this block restarts whenever
                        // either changes. While either is Zero it returns at once and no touch is
                        // handled.
                        if (videoSize == IntSize.Zero || boxSize == IntSize.Zero) return@pointerInput
                        // Aspect-fit scale. For example, a 1080x1800 box and a 720x1600 video give
                        // min(1.5, 1.125) = 1.125, a drawn size of 810x1800 and an origin of (135,
                        // 0).
                        val scale = minOf(
                            boxSize.width.toFloat() / videoSize.width,
                            boxSize.height.toFloat() / videoSize.height,
                        )
                        val drawn = Offset(
                            videoSize.width * scale, videoSize.height * scale,
                        )
                        val origin = Offset(
                            (boxSize.width - drawn.x) / 2f,
                            (boxSize.height - drawn.y) / 2f,
                        )
                        // touchSlop is the distance a finger may move before the gesture is
                        // treated as a drag instead of a tap.
                        val slop = viewConfiguration.touchSlop

                        // Maps a box position to 0..1 inside the drawn video. With the numbers
                        // above, x = 540 gives (540 - 135) / 810 = 0.5. A touch in the left bar at
                        // x = 50 is clamped to 0.
                        fun norm(p: Offset): Pair<Float, Float> = Pair(
                            ((p.x - origin.x) / drawn.x).coerceIn(0f, 1f),
                            ((p.y - origin.y) / drawn.y).coerceIn(0f, 1f),
                        )

                        awaitEachGesture {
                            // requireUnconsumed = false lets a down that something else already
                            // consumed still start a gesture here.
                            val first = awaitFirstDown(requireUnconsumed = false)
                            var longPressFired = false
                            var dragging = false

                            var prev = first.position
                            // The wait is measured from the latest event's time. For example, a
                            // down at uptime 1000 and a sub-slop move at 1250 leave 350 ms, and a
                            // non-positive wait times out at once.
                            while (true) {
                                // A finger held 600 ms from its down before any drag counts as a
                                // long press. Moves below slop don't restart that time.
                                val event = if (dragging || longPressFired) awaitPointerEvent()
                                else withTimeoutOrNull(first.uptimeMillis + 600 -
                                    currentEvent.changes.first().uptimeMillis) { awaitPointerEvent() }
                                // A null event means 600 ms passed since the down. That is
                                // sent as a button 2 click followed by an up at the first touch
                                // point. Setting longPressFired stops the later release from also
                                // sending a normal click.
                                if (event == null) {
                                    // The click uses the first touch point and not the current
                                    // one, so the remote long press lands where the finger went
                                    // down.
                                    val (x, y) = norm(first.position)
                                    Engine.sendInput(pointer("click", x, y, 2))
                                    Engine.sendInput(pointer("up", x, y, 2))
                                    longPressFired = true
                                    // After a long press the loop keeps waiting without a timeout.
                                    // Moving past slop can still start a drag.
                                    continue
                                }
                                // Only the first finger is followed. Events that do not include
                                // its id are skipped, so extra fingers send nothing.
                                val change = event.changes.firstOrNull { it.id == first.id } ?: continue
                                // On release a drag ends with up at the lift point, and a plain
                                // tap sends a button 0 click. After a long press the release sends
                                // nothing.
                                if (!change.pressed) {
                                    if (dragging) {
                                        val (x, y) = norm(change.position)
                                        Engine.sendInput(pointer("up", x, y, 0))
                                    } else if (!longPressFired) {
                                        val (x, y) = norm(change.position)
                                        Engine.sendInput(pointer("click", x, y, 0))
                                    }
                                    break
                                }
                                // Crossing the slop starts a drag with down at the original touch
                                // point, so the remote drag begins where the finger landed and not
                                // where it is now.
                                if (!dragging &&
                                    (change.position - first.position).getDistance() > slop
                                ) {
                                    dragging = true
                                    val (x, y) = norm(first.position)
                                    Engine.sendInput(pointer("down", x, y, 0))
                                }
                                // Moves carry no button and are sent only when the position
                                // changed since the last event. prev tracks that last position.
                                if (dragging) {
                                    val d = change.position - prev
                                    if (d != Offset.Zero) {
                                        val (x, y) = norm(change.position)
                                        Engine.sendInput(pointer("move", x, y))
                                    }
                                    prev = change.position
                                }
                                // Consuming each change keeps this gesture's events from being
                                // handled again by other input handlers in the composition.
                                change.consume()
                            }
                        }
                    },
            )
        }

        // The key panel appears below the video when Keys is toggled on, and imePadding on the
        // column keeps it above the on-screen keyboard.
        if (showKeyboard) {
            Column(Modifier.fillMaxWidth().background(Card).padding(8.dp)) {
                // The value is never stored, so each onValueChange carries only what was just
                // typed, which is sent as one text message while the field stays empty. The Send
                // action presses Enter through key.
                OutlinedTextField(
                    value = "",
                    onValueChange = { typed ->
                        if (typed.isNotEmpty())
                            Engine.sendInput(JSONObject().put("t", "text").put("s", typed))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Type to send") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password, imeAction = ImeAction.Send,
                    ),
                    keyboardActions = KeyboardActions(onSend = { key("Enter") }),
                )
                // Each label maps to the key code sent by key. For example, Bksp sends Backspace
                // down and then up.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    listOf("Bksp" to "Backspace", "Enter" to "Enter", "Tab" to "Tab",
                        "Esc" to "Escape", "←" to "ArrowLeft", "→" to "ArrowRight",
                        "↑" to "ArrowUp", "↓" to "ArrowDown").forEach { (label, code) ->
                        TextButton(onClick = { key(code) },
                            contentPadding = PaddingValues(horizontal = 6.dp)) { Text(label) }
                    }
                }
            }
        }
    }
}

/* ---------- Waiting for the other side ---------- */

@Composable
fun Waiting(to: String) {
    // Shown while a connection to the ID is pending. Back and CANCEL both call Engine.disconnect.
    BackHandler { Engine.disconnect() }
    Column(
        modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The target ID is shown grouped in threes through prettyId.
        Text(prettyId(to), fontSize = 28.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator()
        Spacer(Modifier.height(8.dp))
        Text("Connecting…", color = Muted)
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = { Engine.disconnect() }) { Text("CANCEL") }
    }
}

/**
 * Asks for the host's password. Back and CANCEL disconnect, and a non-empty entry is handed to
 * Engine.submitPassword.
 */
@Composable
fun PasswordPrompt(state: Viewer.NeedPassword) {
    BackHandler { Engine.disconnect() }
    // Each time the prompt enters the composition the field starts empty, including a retry after
    // a wrong password.
    var pw by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(prettyId(state.to), fontSize = 28.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(12.dp))
        // retry switches the hint to the wrong-password message in the Danger colour.
        if (state.retry)
            Text("Wrong password, try again.", color = Danger)
        else
            Text("Enter the password shown on that device.", color = Muted)
        Spacer(Modifier.height(12.dp))
        // The password is masked here, unlike the host side, which shows it in plain text.
        OutlinedTextField(
            value = pw, onValueChange = { pw = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(onGo = {
                if (pw.isNotEmpty()) Engine.submitPassword(pw) }),
        )
        Spacer(Modifier.height(12.dp))
        // Both the button and the keyboard's Go action do nothing while the field is empty.
        Button(onClick = { Engine.submitPassword(pw) }, enabled = pw.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()) { Text("CONNECT") }
        TextButton(onClick = { Engine.disconnect() }) { Text("CANCEL") }
    }
}
