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

/**
 * Holds each piece of fixed UI content as one stored lambda, so every caller gets the same
 * instance on every recomposition rather than a new one.
 */
@Suppress("unused")
public object ComposableSingletonsMainActivityKt {
  /**
   * Picks the screen from Engine.viewer. The when has no else branch, so a new Viewer case must
   * get a branch here. Connecting passes only its target, while the other cases pass the whole
   * state.
   */
  private val lambda1459164222: @Composable () -> Unit = @Composable {
    when (val v = Engine.viewer) {
      Viewer.None -> Home()
      is Viewer.Connecting -> Waiting(v.to)
      is Viewer.NeedPassword -> PasswordPrompt(v)
      is Viewer.Live -> Session(v)
    }
  }

  /**
   * The Surface fills the screen with Background behind whichever screen the switch above shows.
   */
  private val lambda1640539815: @Composable () -> Unit = @Composable {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = Background,
      content = lambda1459164222,
    )
  }

  /**
   * This is the outermost layer: the theme wraps the Surface, which wraps the screen switch.
   * Surface and the screens read these colours, so the nesting order matters.
   */
  private val lambda1832515835: @Composable () -> Unit = @Composable {
    MaterialTheme(
      colorScheme = darkColorScheme(
        primary = Accent,
        onPrimary = Color(0xFF06140F),
        background = Background,
        surface = Card,
      ),
      content = lambda1640539815,
    )
  }

  private val lambda1459598949: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Dismiss")
  }

  private val lambda242555108: @Composable () -> Unit = @Composable {
    Text(text = "Remote ID")
  }

  private val lambda1932329421: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Connect")
  }

  private val lambda768952456: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Copy")
  }

  private val lambda1027373768: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Copy")
  }

  private val lambda566225697: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "New")
  }

  private val lambda1674155194: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Open accessibility settings")
  }

  private val lambda782666031: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Install the input add-on")
  }

  private val lambda1482135222: @Composable () -> Unit = @Composable {
    Text(text = "Automatic")
  }

  private val lambda1467271587: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Apply")
  }

  private val lambda1181200369: @Composable () -> Unit = @Composable {
    // The field starts from Engine.server only on first composition. Later changes to
    // Engine.server do not reset text the user is editing.
    var server by remember {
      mutableStateOf(Engine.server)
    }
    // An empty value means the official server, as the hint below tells the user.
    Caption(text = "SERVER")
    Text(
      text = "Leave empty to use the official server, or enter your own (wss://…).",
      color = Muted,
      fontSize = 12.sp,
    )
    OutlinedTextField(
      value = server,
      onValueChange = { server = it },
      modifier = Modifier.fillMaxWidth(),
      placeholder = lambda1482135222,
      singleLine = true,
    )
    OutlinedButton(
      onClick = { Engine.changeServer(server) },
      enabled = server.trim() != Engine.server,
      content = lambda1467271587,
    )
  }

  private val lambda1449081212: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Check for updates", fontSize = 12.sp)
  }

  private val lambda111338182: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  private val lambda379155598: @Composable () -> Unit = @Composable {
    Text(text = "Password")
  }

  private val lambda805496699: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Connect")
  }

  private val lambda995046894: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  private val lambda1435960: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Keys")
  }

  private val lambda1038693937: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "End")
  }

  private val lambda142222143: @Composable () -> Unit = @Composable {
    Text(text = "Type here")
  }

  /**
   * Each getter hands out its stored lambda unchanged. The name's number must match the field it
   * returns.
   */
  public fun `getLambda$_1459164222$app`(): @Composable () -> Unit = lambda1459164222

  public fun `getLambda$1640539815$app`(): @Composable () -> Unit = lambda1640539815

  public fun `getLambda$1832515835$app`(): @Composable () -> Unit = lambda1832515835

  public fun `getLambda$1459598949$app`(): @Composable RowScope.() -> Unit = lambda1459598949

  public fun `getLambda$242555108$app`(): @Composable () -> Unit = lambda242555108

  public fun `getLambda$1932329421$app`(): @Composable RowScope.() -> Unit = lambda1932329421

  public fun `getLambda$_768952456$app`(): @Composable RowScope.() -> Unit = lambda768952456

  public fun `getLambda$_1027373768$app`(): @Composable RowScope.() -> Unit = lambda1027373768

  public fun `getLambda$566225697$app`(): @Composable RowScope.() -> Unit = lambda566225697

  public fun `getLambda$1674155194$app`(): @Composable RowScope.() -> Unit = lambda1674155194

  public fun `getLambda$_782666031$app`(): @Composable RowScope.() -> Unit = lambda782666031

  public fun `getLambda$1482135222$app`(): @Composable () -> Unit = lambda1482135222

  public fun `getLambda$_1467271587$app`(): @Composable RowScope.() -> Unit = lambda1467271587

  public fun `getLambda$_1181200369$app`(): @Composable () -> Unit = lambda1181200369

  public fun `getLambda$1449081212$app`(): @Composable RowScope.() -> Unit = lambda1449081212

  public fun `getLambda$_111338182$app`(): @Composable RowScope.() -> Unit = lambda111338182

  public fun `getLambda$379155598$app`(): @Composable () -> Unit = lambda379155598

  public fun `getLambda$_805496699$app`(): @Composable RowScope.() -> Unit = lambda805496699

  public fun `getLambda$_995046894$app`(): @Composable RowScope.() -> Unit = lambda995046894

  public fun `getLambda$_1435960$app`(): @Composable RowScope.() -> Unit = lambda1435960

  public fun `getLambda$1038693937$app`(): @Composable RowScope.() -> Unit = lambda1038693937

  public fun `getLambda$142222143$app`(): @Composable () -> Unit = lambda142222143
}
