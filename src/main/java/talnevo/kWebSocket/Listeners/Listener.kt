/*
 * Base class for connection handlers. Server asks filter whether the handler owns a connection,
 * then sends it the open, message and close events. Bound clients can receive broadcasts.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message.Message

abstract class Listener {

    /**
     * Guarded by its own monitor. ChannelListenerCollection also locks it while reading.
     */
    val boundClients: MutableList<Client> = mutableListOf()

    abstract fun filter(c: Client): Boolean

    abstract fun processConnection(c: Client)

    abstract fun processEvent(e: Event)

    abstract fun processClosed(e: Event)

    fun bindClient(c: Client) = synchronized(boundClients) { boundClients.add(c) }

    fun unbindClient(c: Client) = synchronized(boundClients) { boundClients.remove(c) }

    fun broadcast(m: Message) {
        synchronized(boundClients) {
            // Sends to a copy of the list and holds the lock for the whole loop.
            boundClients.toList().forEach { it.send(m) }
        }
    }
}
