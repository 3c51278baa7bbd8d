package gg.dalnoro.zerocontrol

object Crypto {
    // The lowercase hex form of a SHA-256 digest, as the update feed publishes it.
    fun sha256Hex(digest: ByteArray): String = digest.joinToString("") { "%02x".format(it) }
}
