/*
 * WebSocket server that gives each new connection to one registered listener, then forwards that
 * connection's messages and its closure to the same listener.
 */
package talnevo.kWebSocket

import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Message

// Le protocole est confié au serveur de Java-WebSocket
class Server(port: Int) : WebSocketServer(InetSocketAddress(port)) {

    /**
     * Searched in insertion order, and the first filter match wins.
     */
    private val listeners: MutableList<Listener> = mutableListOf()

    fun addListener(l: Listener) = synchronized(listeners) { listeners.add(l) }

    fun removeListener(l: Listener) = synchronized(listeners) { listeners.remove(l) }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val c = Client(handshake.resourceDescriptor, conn)
        // When no listener accepts the connection, it is closed at once and no attachment is set.
        val l = synchronized(listeners) { listeners.firstOrNull { it.filter(c) } } ?: return conn.close()
        // The client/listener pair is stored on the connection, so later callbacks reach the same
        // objects without searching again.
        conn.setAttachment(c to l)
        l.processConnection(c)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        // No attachment means the connection was refused at open, so its messages are ignored.
        val (c, l) = conn.getAttachment<Pair<Client, Listener>>() ?: return
        l.processEvent(Event(c, Message(message)))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        val (c, l) = conn.getAttachment<Pair<Client, Listener>>() ?: return
        // The close reason is passed as an ordinary message with close left false.
        l.processClosed(Event(c, Message(reason)))
    }

    /**
     * conn is nullable because an error may not belong to any one connection.
     */
    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onStart() = println("[WS] Listening on port $port")
}
