/*
 * Reacts to channel lifecycle actions by keeping per-channel WebSocket listeners in step with the
 * server and the shared listener map, then notifying users. "Create" and "Delete" add or remove
 * the listener, load the channel entity and tell users through their first connected channel
 * listener. "Update" pushes the reloaded channel through its own listener, and any other action
 * does nothing beyond opening an entity manager.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Server

public class ChannelController(val server: Server): InteropController {

    /**
     * Actions are matched by exact string, and data must hold an integer "cid", otherwise getInt
     * throws.
     */
    override fun handleAction(action: String, data: JSONObject) {
        val em = EntityManagerFactory.create()
        if(action == "Create") {
            println("[WS] New channel created (id:${data.getInt("cid")})")
            val listener = ChannelListener(data.getInt("cid"))
            server.addListener(listener)
            // Writes to the shared map are synchronized on the map itself.
            synchronized(ChannelListenerCollection.listeners) {
                ChannelListenerCollection.listeners.put(listener.idChan, listener)
            }
            val chan = em.find(Channel::class.java, listener.idChan)
            // Only the channel's first user is told of creation, and first() throws if the channel
            // has no users.
            val comTo = ChannelListenerCollection.findFirstConnectedChannel(chan.users.first())
            if(comTo != null) {
                comTo.dispatchNewChannel(chan, chan.users.first())
            }
        } else if(action == "Delete") {
            println("[WS] Channel ${data.getInt("cid")} deleted")
            // The cast throws if no listener is registered for this id.
            val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
            server.removeListener(listener)
            synchronized(ChannelListenerCollection.listeners) {
                ChannelListenerCollection.listeners.remove(data.getInt("cid"))
            }
            val chan = em.find(Channel::class.java, listener.idChan)
            // Every member is notified before the listener closes and the entity is removed,
            // because dispatch still needs the loaded channel.
            for(user in chan.users) {
                val comTo = ChannelListenerCollection.findFirstConnectedChannel(user)
                if (comTo != null) {
                    comTo.dispatchDeleteChannel(chan, user)
                }
            }
            listener.closeChannel()
            // The channel is removed in a transaction on the same entity manager that loaded it.
            withTransaction(em, { it.remove(chan) })
        } else if(action == "Update") {
            println("[WS] Channel ${data.getInt("cid")} updated")
            val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
            val chan = em.find(Channel::class.java, listener.idChan)
            listener.dispatchUpdateChannel(chan)
        }
    }

}
