/*
 * Holds the app's Compose content as lambdas built once and reused. app wraps surface in a dark
 * Material theme, surface fills the screen with Background and hosts screen, and screen picks the
 * view to show from Engine.viewer. The other lambdas are fixed button labels and text-field
 * placeholders, plus a server-settings block that edits the server address and applies it through
 * Engine. Public getters expose each lambda so composables elsewhere can pass them as content
 * slots.
 */
package gg.dalnoro.zerocontrol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Suppress("unused")
public object ComposableSingletonsMainActivityKt {
  /**
   * The when has a branch for Viewer.None and for the Connecting, NeedPassword and Live cases. The
   * smart cast on v lets each branch pass either one field (v.to for Connecting) or the whole case
   * object to its view.
   */
  private val screen: @Composable () -> Unit = @Composable {
    when (val v = Engine.viewer) {
      Viewer.None -> Home()
      is Viewer.Connecting -> Waiting(v.to)
      is Viewer.NeedPassword -> PasswordPrompt(v)
      is Viewer.Live -> Session(v)
    }
  }

  private val surface: @Composable () -> Unit = @Composable {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = Background,
      content = screen,
    )
  }

  private val app: @Composable () -> Unit = @Composable {
    // onPrimary sets the colour of content drawn on Accent-coloured primary controls. background
    // and surface reuse Background and Card, so themed components match the outer Surface.
    MaterialTheme(
      colorScheme = darkColorScheme(
        primary = Accent,
        onPrimary = Color(0xFF06140F),
        background = Background,
        surface = Card,
      ),
      content = surface,
    )
  }

  /**
   * Button labels are RowScope extensions because that is the content slot type of Material3
   * buttons. Placeholders are plain () -> Unit lambdas to fit the text field's placeholder slot.
   */
  private val dismissLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Dismiss")
  }

  private val remoteIdPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "Remote ID")
  }

  private val connectLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Connect")
  }

  private val copyIdLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Copy")
  }

  private val copyPasswordLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Copy")
  }

  private val newPasswordLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "New")
  }

  private val accessibilitySettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Open accessibility settings")
  }

  private val installAddonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Install the input add-on")
  }

  private val serverPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "Automatic")
  }

  private val applyLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Apply")
  }

  private val serverSettings: @Composable () -> Unit = @Composable {
    // The draft address is kept locally and seeded from Engine.server only when this block first
    // enters composition. remember has no key, so a later change to Engine.server does not reseed
    // a field that is already on screen.
    var server by remember {
      mutableStateOf(Engine.server)
    }
    Caption(text = "SERVER")
    Text(
      text = "Leave empty to use the official server, or enter your own (wss://…).",
      color = Muted,
      fontSize = 12.sp,
    )
    // Edits only touch the local draft. Nothing reaches Engine until Apply is pressed.
    OutlinedTextField(
      value = server,
      onValueChange = { server = it },
      modifier = Modifier.fillMaxWidth(),
      placeholder = serverPlaceholder,
      singleLine = true,
    )
    OutlinedButton(
      onClick = { Engine.changeServer(server) },
      enabled = server.trim() != Engine.server,
      content = applyLabel,
    )
  }

  private val checkForUpdatesLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Check for updates", fontSize = 12.sp)
  }

  private val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  private val passwordPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "Password")
  }

  /**
   * promptConnectLabel shows the same text as connectLabel but is a separate instance, so the
   * prompt and the home screen never share one.
   */
  private val promptConnectLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Connect")
  }

  private val promptCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  private val keysLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Keys")
  }

  private val endLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "End")
  }

  private val typeHerePlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "Type here")
  }

  // Each getter hands out its stored lambda unchanged.
  public fun getScreen(): @Composable () -> Unit = screen

  public fun getSurface(): @Composable () -> Unit = surface

  public fun getApp(): @Composable () -> Unit = app

  public fun getDismissLabel(): @Composable RowScope.() -> Unit = dismissLabel

  public fun getRemoteIdPlaceholder(): @Composable () -> Unit = remoteIdPlaceholder

  public fun getConnectLabel(): @Composable RowScope.() -> Unit = connectLabel

  public fun getCopyIdLabel(): @Composable RowScope.() -> Unit = copyIdLabel

  public fun getCopyPasswordLabel(): @Composable RowScope.() -> Unit = copyPasswordLabel

  public fun getNewPasswordLabel(): @Composable RowScope.() -> Unit = newPasswordLabel

  public fun getAccessibilitySettingsLabel(): @Composable RowScope.() -> Unit = accessibilitySettingsLabel

  public fun getInstallAddonLabel(): @Composable RowScope.() -> Unit = installAddonLabel

  public fun getServerPlaceholder(): @Composable () -> Unit = serverPlaceholder

  public fun getApplyLabel(): @Composable RowScope.() -> Unit = applyLabel

  /**
   * Every caller gets this same lambda instance. The remembered draft inside it still belongs to
   * each place it is composed, not to the object.
   */
  public fun getServerSettings(): @Composable () -> Unit = serverSettings

  public fun getCheckForUpdatesLabel(): @Composable RowScope.() -> Unit = checkForUpdatesLabel

  public fun getCancelLabel(): @Composable RowScope.() -> Unit = cancelLabel

  public fun getPasswordPlaceholder(): @Composable () -> Unit = passwordPlaceholder

  public fun getPromptConnectLabel(): @Composable RowScope.() -> Unit = promptConnectLabel

  public fun getPromptCancelLabel(): @Composable RowScope.() -> Unit = promptCancelLabel

  public fun getKeysLabel(): @Composable RowScope.() -> Unit = keysLabel

  public fun getEndLabel(): @Composable RowScope.() -> Unit = endLabel

  public fun getTypeHerePlaceholder(): @Composable () -> Unit = typeHerePlaceholder
}
