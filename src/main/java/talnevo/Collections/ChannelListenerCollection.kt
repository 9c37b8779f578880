/*
 * Registry of channel listeners keyed by channel id, filled at startup and searched to find where
 * a user is connected.
 */
package talnevo.Collections

import talnevo.JPA.entities.User
import talnevo.Listeners.WS.ChannelListener

object ChannelListenerCollection {

    val listeners: MutableMap<Int, ChannelListener> = mutableMapOf()

    /**
     * Locks the map and then each listener's client list in turn, and returns null when no bound
     * client has this user's id as its userId.
     */
    fun findFirstConnectedChannel(user: User): ChannelListener? = synchronized(listeners) {
        listeners.values.firstOrNull { l ->
            synchronized(l.boundClients) { l.boundClients.any { it.data["userId"] == user.id } }
        }
    }
}
