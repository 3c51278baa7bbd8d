package gg.dalnoro.zerocontrol

// The state of a screen-viewer session.
sealed interface Viewer {
    data object None : Viewer
    /**
     * A session in progress with the named peer.
     */
    data class Live(val to: String, val name: String, val platform: String) : Viewer
    /**
     * Waiting for the peer at to to answer.
     */
    data class Connecting(val to: String) : Viewer
    // retry: the password is being asked for again
    data class NeedPassword(val to: String, val retry: Boolean) : Viewer
}
