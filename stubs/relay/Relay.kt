// Stand-in for the maker's signaling server: a WebSocket relay for this machine. Each client gets a
// random 9-digit ID on connect ({"t":"id","id":…}); each JSON message that names "to" goes to that
// client with "from" set to the sender's ID, and when nobody holds that ID the sender gets
// {"t":"bye","from":<that ID>,"why":…} back. Started with its port: relay.RelayKt 8765.
package relay

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class Relay(port: Int) : WebSocketServer(InetSocketAddress("localhost", port)) {
    private val clients = ConcurrentHashMap<String, WebSocket>()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        var id: String
        do id = Random.nextInt(100_000_000, 1_000_000_000).toString() while (clients.putIfAbsent(id, conn) != null)
        conn.setAttachment(id)
        conn.send(JSONObject().put("t", "id").put("id", id).toString())
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        clients.remove(conn.getAttachment<String>())
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val m = runCatching { JSONObject(message) }.getOrNull() ?: return
        val to = m.remove("to") as? String ?: return
        val peer = clients[to]
        if (peer == null) conn.send(JSONObject().put("t", "bye").put("from", to).put("why", "That device is offline.").toString())
        else peer.send(m.put("from", conn.getAttachment<String>()).toString())
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onStart() {}
}

fun main(args: Array<String>) = Relay(args[0].toInt()).run()
