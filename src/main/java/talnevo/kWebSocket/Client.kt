/*
 * Wraps a Java-WebSocket connection with its request URL and a free-form data map. It sends either
 * text or a close frame, and it can ping the peer on a shared timer.
 */
package talnevo.kWebSocket

import java.util.Timer
import kotlin.concurrent.schedule
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import talnevo.kWebSocket.Message.Message

class Client(val url: String, private val conn: WebSocket) {

    val data: MutableMap<String, Any> = mutableMapOf()

    fun enableKeepAlive() {
        // The first ping goes out after 30 s and then every 30 s. The task cancels itself once the
        // connection is closed.
        keepAlive.schedule(30000, 30000) {
            if (conn.isOpen) conn.sendPing() else cancel()
        }
    }

    fun send(m: Message) {
        // Messages to a closed connection are dropped silently.
        if (!conn.isOpen) return
        if (m.close) conn.close(CloseFrame.NORMAL, m.string) else conn.send(m.string)
    }

    companion object {
        /**
         * One daemon timer thread serves every client and does not keep the JVM alive.
         */
        private val keepAlive = Timer(true)
    }
}
