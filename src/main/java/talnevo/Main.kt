/*
 * Starts the server on the port given as the first argument, with one channel listener for each
 * stored channel plus an interop listener.
 */
package talnevo

import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.Interop.ChannelController
import talnevo.Listeners.Interop.InteropListener
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
    // args[0] must be present and numeric, or startup throws.
    val server = Server(args[0].toInt())
    val channels = EntityManagerFactory.create().createQuery("from Channel", Channel::class.java).resultList
    for (chan in channels) {
        val listener = ChannelListener(chan.id)
        server.addListener(listener)
        // Each listener is also registered in the shared collection, under its lock, by its
        // channel id.
        synchronized(ChannelListenerCollection.listeners) {
            ChannelListenerCollection.listeners[listener.idChan] = listener
        }
    }
    // Added after every channel listener. The server gives each connection to the first listener
    // whose filter accepts it.
    server.addListener(InteropListener(mapOf("Channel" to ChannelController(server))))
    server.start()
}
