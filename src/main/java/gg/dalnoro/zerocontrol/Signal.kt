package gg.dalnoro.zerocontrol

// The state of the connection to the signaling server.
sealed interface Signal {
    // Online under the ID that the server gave this phone.
    data class Online(val id: String) : Signal
    data object Connecting : Signal
    // why is empty while no server is known.
    data class Offline(val why: String) : Signal
}
